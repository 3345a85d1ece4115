/*
 * Builds the app's standard alert-style dialog from res_dialog, with an optional title, positive
 * and negative buttons, and either a message or a custom body view. The Builder gathers settings
 * through chained setters, and create() wires up a new ResDialog, hiding any button-bar parts that
 * were not requested. ResDialog re-sizes its own window each time it is shown, replacing the 90%
 * width set in create(). Its context must be an Activity.
 */
package com.zalsatec.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.util.FileUtils;

public class ResDialog extends Dialog {
    /**
     * Obtained by casting the constructor's context, so a non-Activity context throws
     * ClassCastException; show() reads the display width through it.
     */
    private Activity activity;

    public ResDialog(Context context, int theme) {
        super(context, theme);
        this.activity = (Activity) context;
    }

    @Override
    public void show() {
        super.show();
        // Applied after super.show() on every showing: the display width minus 95 dp as converted
        // by FileUtils.dpToPx. For example, if 95 dp converts to 285 px, a 1080 px display gives
        // 795 px.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = this.activity.getWindowManager().getDefaultDisplay().getWidth() - FileUtils.dpToPx(this.activity, 95.0f);
        getWindow().setAttributes(layoutParams);
    }

    public static class Builder {
        /**
         * Read when the positive button is tapped rather than when create() runs, and set back to
         * true after each positive tap.
         */
        private boolean autoDismiss = true;
        private Context context;
        private View contentView;
        private CharSequence message;
        private String negativeText;
        private OnClickListener negativeListener;
        private String positiveText;
        /**
         * A colour resource id; 0 keeps the layout's own colour.
         */
        private int positiveTextColor;
        private OnClickListener positiveListener;
        private String title;
        private boolean titleVisible = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            this.message = this.context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) this.context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The boxed Boolean is unboxed into the field, so it must not be null.
         */
        public Builder setTitleVisible(Boolean titleVisible) {
            this.titleVisible = titleVisible;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveText, OnClickListener listener) {
            this.positiveText = (String) this.context.getText(positiveText);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveTextColor(int color) {
            this.positiveTextColor = color;
            return this;
        }

        public Builder setNegativeButton(int negativeText, OnClickListener listener) {
            this.negativeText = (String) this.context.getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        public Builder setAutoDismiss(boolean val) {
            this.autoDismiss = val;
            return this;
        }

        public ResDialog create() {
            final ResDialog dialog = new ResDialog(this.context, R.style.resDialogStyle);
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, and -1 below is
            // MATCH_PARENT.
            View layout = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.res_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
            Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            // The initial width is 90% of the display, 972 px on a 1080 px display, and -2 is
            // WRAP_CONTENT; show() later replaces this width.
            p.width = (int) (((double) d.getWidth()) * 0.9d);
            p.height = -2;
            dialog.getWindow().setAttributes(p);
            ((TextView) layout.findViewById(R.id.dialog_title)).setText(this.title);
            RelativeLayout rl_title = (RelativeLayout) layout.findViewById(R.id.rl_title);
            if (this.titleVisible) {
                rl_title.setVisibility(View.VISIBLE);
            } else {
                rl_title.setVisibility(View.GONE);
            }
            if (this.positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(this.positiveText);
                if (this.positiveTextColor != 0) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setTextColor(this.context.getResources().getColor(this.positiveTextColor));
                }
                if (this.positiveListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. A listener that calls
                            // setAutoDismiss(false) on this builder keeps the dialog open for this
                            // tap only, because the flag is reset to true right after.
                            positiveListener.onClick(dialog, -1);
                            if (autoDismiss) {
                                dialog.dismiss();
                            }
                            autoDismiss = true;
                        }
                    });
                }
            } else {
                // Without a positive button, its container and the vertical divider between the
                // buttons are hidden; the negative branch does the same on its side.
                layout.findViewById(R.id.positiveButton_LinearLayout).setVisibility(View.GONE);
                layout.findViewById(R.id.line_vertical).setVisibility(View.GONE);
            }
            if (this.negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(this.negativeText);
                if (this.negativeListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE; the negative handler
                            // dismisses unconditionally after the listener.
                            negativeListener.onClick(dialog, -2);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.negativeButton_LinearLayout).setVisibility(View.GONE);
                layout.findViewById(R.id.line_vertical).setVisibility(View.GONE);
            }
            // With neither button, the whole button bar and the horizontal divider are hidden.
            if (this.negativeText == null && this.positiveText == null) {
                layout.findViewById(R.id.positive_negative_Button_LinearLayout).setVisibility(View.GONE);
                layout.findViewById(R.id.line_horizontal).setVisibility(View.GONE);
            }
            // A message wins over a content view; a content view replaces dialog_content's
            // children and fills it in both directions.
            if (this.message != null) {
                ((TextView) layout.findViewById(R.id.dialog_message)).setText(this.message);
            } else if (this.contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.dialog_content)).removeAllViews();
                ((LinearLayout) layout.findViewById(R.id.dialog_content)).addView(this.contentView, new ViewGroup.LayoutParams(-1, -1));
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
