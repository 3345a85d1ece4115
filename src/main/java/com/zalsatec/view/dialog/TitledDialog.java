/*
 * Builds the shared res_dialog layout with a caller-chosen title visibility and optional positive
 * and negative buttons. The Builder stores texts and listeners read from resource ids, and
 * create() wires up a new dialog on each call, hiding button parts that were not requested. The
 * builder returns a ResDialog rather than a TitledDialog, so that class's Activity requirement and
 * its width reset on show() both apply.
 */
package com.zalsatec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;

public class TitledDialog extends Dialog {
    protected TitledDialog() {
        super(null);
    }

    public static class Builder {
        private Context context;
        private View contentView;
        private CharSequence message;
        private String title;
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        /**
         * Any View visibility constant, applied to the rl_title container; it defaults to VISIBLE.
         */
        private int titleVisibility = View.VISIBLE;

        public Builder(Context c) {
            context = c;
        }

        public Builder setTitleVisibility(int titleVisibility) {
            this.titleVisibility = titleVisibility;
            return this;
        }

        public Builder setTitle(int title) {
            // Expects a plain string resource, because the result of getText is cast to String.
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveText, OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveText);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeText, OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        /**
         * The context must be an Activity, since the ResDialog constructor casts it to one.
         */
        public ResDialog create() {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final ResDialog dialog = new ResDialog(context, R.style.resDialogStyle);
            View layout = inflater.inflate(R.layout.res_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Display d = dialog.getWindow().getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
            android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
            // For example, a 1080 px display gives 972 px; ResDialog.show() later replaces this
            // width with the display width minus 95 dp.
            p.width = (int) (d.getWidth() * 0.9); //宽度设置为屏幕的0.9
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(p); //设置生效

            ((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
            ((RelativeLayout) layout.findViewById(R.id.rl_title)).setVisibility(titleVisibility);

            // set the confirm button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // When there is text but no listener, the button stays visible but does nothing
                // when tapped.
                if (positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Positive taps do not dismiss; the listener has to close the
                                    // dialog if that is wanted.
                                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton_LinearLayout).setVisibility(
                        View.GONE);
            }

            // set the cancel button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);
                if (negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                    // Negative taps dismiss right after the listener returns.
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton_LinearLayout).setVisibility(
                        View.GONE);
            }

            // 既没有确定也没有取消时隐藏按钮栏
            if (negativeText == null && positiveText == null) {
                // Hides the button bar container; this builder changes no divider lines.
                layout.findViewById(R.id.positive_negative_Button_LinearLayout).setVisibility(
                        View.GONE);
            }

            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
                ((LinearLayout) layout.findViewById(R.id.dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_content)).addView(contentView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Installs layout as the whole dialog content, replacing what addContentView attached.
            // A content view set above fills dialog_content in both directions and is used only
            // when message is null.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
