/*
 * Builds a message dialog from collected texts and listeners. The Builder stores them; create
 * inflates res_dialog, fills the title and message, wires each button through bind, and sets the
 * layout as the dialog's content. Unset parts are hidden: a null title hides the title bar, a
 * button with no text hides its frame, and the divider shows only when both buttons have text.
 * Each create makes a new dialog from the Builder's current values.
 */
package com.zalsatec.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsatec.R;

/** A titled message dialog with up to two buttons, on the res_dialog layout. */
public class CustomDialog extends android.app.Dialog {
    public CustomDialog(Context context) {
        super(context, R.style.resDialogStyle);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, message, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            // Text is read from resources right away, so an unknown id throws
            // Resources.NotFoundException here rather than in create.
            this.title = context.getText(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener l) {
            this.positiveText = context.getText(text);
            this.positiveListener = l;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener l) {
            this.negativeText = context.getText(text);
            this.negativeListener = l;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            View layout = View.inflate(context, R.layout.res_dialog, null);
            ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
            // The title text is set even when it is hidden; only rl_title's visibility depends on
            // it.
            layout.findViewById(R.id.rl_title).setVisibility(title == null ? View.GONE : View.VISIBLE);
            ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            bind(dialog, (Button) layout.findViewById(R.id.positiveButton), layout.findViewById(R.id.positiveButton_LinearLayout),
                    positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (Button) layout.findViewById(R.id.negativeButton), layout.findViewById(R.id.negativeButton_LinearLayout),
                    negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // The divider only separates two buttons, so it goes when either one is missing.
            if (positiveText == null || negativeText == null) layout.findViewById(R.id.line_vertical).setVisibility(View.GONE);
            dialog.setContentView(layout);
            return dialog;
        }

        /** A button without text is hidden; a click runs its listener, or just closes the dialog. */
        private static void bind(final CustomDialog dialog, Button button, View frame, CharSequence text,
                                 final DialogInterface.OnClickListener l, final int which) {
            if (text == null) {
                frame.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // With a listener the dialog stays open: the listener gets the dialog and
            // BUTTON_POSITIVE or BUTTON_NEGATIVE, and must dismiss the dialog itself.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (l != null) l.onClick(dialog, which);
                    else dialog.dismiss();
                }
            });
        }
    }
}
