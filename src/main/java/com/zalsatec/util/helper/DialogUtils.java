/*
 * Static helpers that build and show confirm, info, custom-layout and password dialogs through
 * ResDialog.Builder, plus a forced-logout notice built on a plain Dialog. The resource-id variants
 * resolve their message string and hand off to showDialogWithText, which wires the positive button
 * to ConfirmListener.onConfirm and the negative button to onCancel. Each method shows its dialog
 * at once and returns; results arrive only through the listener or callback passed in.
 */
package com.zalsatec.util.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.util.FileUtils;
import com.zalsatec.view.dialog.ResDialog;

/*
 * 统一的使用简单弹窗
 * */
public class DialogUtils {

    /**
     * 确认接口回调.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Uses the stock OK and Cancel labels and always shows the title.
     */
    public static void showConfirm(Context ctx, int title, int msg, ConfirmListener listener) {
        showDialog(ctx, true, R.string.ok, R.string.cancel, title, msg, R.color.bottom_button_text_nor, listener);
    }

    public static void showConfirmWithTitle(Context ctx, int title, int confirmText, int msg, ConfirmListener listener) {
        showDialog(ctx, true, confirmText, R.string.cancel, title, msg, R.color.bottom_button_text_nor, listener);
    }

    /**
     * The title argument goes into the positive-button text slot, and R.string.info becomes the
     * dialog title, because the arguments follow showDialogWithText's order: addTitle, button
     * text, cancel text, title.
     */
    public static void showInfo(Context context, int title, String msg, ConfirmListener listener) {
        showDialogWithText(context, true, title, R.string.cancel, R.string.info, msg, R.color.check_back_wait, listener);
    }
    public static void showDialog(Context ctx, boolean addTitle, int fTitle, int fCancel, int stringTitle,
                                  int msg, int color, final ConfirmListener confirmListener) {
        // msg is a string resource id resolved here, so an unknown id throws before any dialog is
        // built.
        showDialogWithText(ctx, addTitle, fTitle, fCancel, stringTitle, ctx.getResources().getString(msg), color, confirmListener);
    }


    public static void showDialogWithText(Context ctx, boolean addTitle, int fTitle, int fCancel, int title,
                                          String msg, int color, final ConfirmListener confirmListener) {
        ResDialog.Builder builder = new ResDialog.Builder(ctx);
        // The title resource is applied only when the title is shown; otherwise the title argument
        // is ignored.
        builder.setTitleVisible(Boolean.valueOf(addTitle));
        if (addTitle) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setPositiveTextColor(color);
        builder.setPositiveButton(fTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is dereferenced only when a button is pressed, so a null listener
                // shows the dialog and fails on the first click.
                confirmListener.onConfirm();
            }
        });
        builder.setNegativeButton(fCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmListener.onCancel();
            }
        });
        builder.create().show();
    }

    /** Fills the custom content of a dialog. */
    public interface DialogViewBinder {
        void bindView(View contentView);
    }

    public interface PasswordInputCallback {
        void onPasswordEntered(String password);
    }

    /** A dialog with a custom content layout; the cancel button is shown only when hasCancel is set. */
    public static void showDialog(Context ctx, boolean addTitle, int okText, boolean hasCancel, int cancelText, int title,
                                  int layout, int color, DialogViewBinder binder, final ConfirmListener listener) {
        // The layout is inflated without a parent and given to the binder before the builder
        // exists, so the binder fills the views before the dialog is created.
        View content = LayoutInflater.from(ctx).inflate(layout, null);
        binder.bindView(content);
        ResDialog.Builder builder = new ResDialog.Builder(ctx);
        builder.setTitleVisible(Boolean.valueOf(addTitle));
        if (addTitle) {
            builder.setTitle(title);
        }
        builder.setContentView(content);
        builder.setPositiveTextColor(color);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
            }
        });
        // Without hasCancel, no negative button is added and cancelText is never read.
        if (hasCancel) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
        }
        builder.create().show();
    }

    /** Asks for a password and hands it on. */
    public static void showPasswordDialog(Context ctx, int hint, final PasswordInputCallback callback) {
        final EditText input = new EditText(ctx);
        input.setHint(hint);
        // Combining the text class with the password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ResDialog.Builder builder = new ResDialog.Builder(ctx);
        builder.setTitleVisible(Boolean.FALSE);
        builder.setContentView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read at click time, so the callback gets whatever the field holds
                // then, possibly an empty string.
                String password = input.getText().toString();
                callback.onPasswordEntered(password);
            }
        });
        // Cancel has no listener here, so the callback runs only on the positive button.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public interface KickOfflineListener {
        void onDismiss();
    }

    /**
     * ctx must be an Activity, because it is cast to Activity further down to read the display
     * width.
     */
    public static void showKickOffline(final Context ctx, String msg, final KickOfflineListener listener) {
        //强制下线的弹框布局
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(ctx, R.style.resDialogStyle);
        View floatingLayout = inflater.inflate(R.layout.layout_view_kick_offline, null);
        dialog.addContentView(floatingLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //根据window大小设置弹框大小
        Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Example: a display 1080 px wide gives lp.width = (int) 972.0 = 972.
        lp.width = (int) (display.getWidth() * 0.9);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        //关闭按钮：关闭弹框并回调
        TextView closeButton = (TextView) floatingLayout.findViewById(R.id.tv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onDismiss();
            }
        });
        //设置提示消息
        TextView messageView = (TextView) floatingLayout.findViewById(R.id.tv_offline_notice_info);
        messageView.setText(msg);
        // Back presses cannot dismiss the dialog, so tv_close is the only path that closes it and
        // calls onDismiss.
        dialog.setCancelable(false);
        dialog.show();
        // After show(), the attributes are read again and the width is set to the display width
        // minus what FileUtils.dpToPx returns for 95 dp.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        //根据屏幕宽度设置弹框宽度
        params.width = ((Activity) ctx).getWindowManager().getDefaultDisplay().getWidth() - FileUtils.dpToPx((Activity) ctx, 95.0F);
        //写入到弹框对象
        dialog.getWindow().setAttributes(lp);
    }
}
