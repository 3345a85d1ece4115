/*
 * Shows a two-choice dialog for opening an item either online or in a native app, and passes each
 * choice to a listener the caller supplies. Both choice handlers run the caller's listener first,
 * then re-enable the online button and dismiss. Cancelling also re-enables it, so an online choice
 * disabled with setButtonsEnabled(false) before showing comes back enabled the next time the
 * dialog is shown.
 */
package com.zalsatec.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsatec.R;

public class CloudNativeDialog extends Dialog {
    private TextView onlineButton;
    private TextView nativeButton;
    private View.OnClickListener onlineListener;
    private View.OnClickListener nativeListener;
    private String currentPath;
    private Context context;

    public CloudNativeDialog(Context paramContext, int style) {
        super(paramContext, style);
        this.context = paramContext;
        View layout = View.inflate(paramContext, R.layout.dialog_cloud_native, null);
        onlineButton = (TextView) layout.findViewById(R.id.open_online);
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                // A missing listener is allowed; the tap still re-enables the online button and
                // closes the dialog.
                if (onlineListener != null) {
                    onlineListener.onClick(paramAnonymousView);
                }
                enableButtons();
                CloudNativeDialog.this.dismiss();
            }
        });
        nativeButton = (TextView) layout.findViewById(R.id.open_nativeapp);
        nativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeListener != null) {
                    nativeListener.onClick(v);
                }
                enableButtons();
                CloudNativeDialog.this.dismiss();
            }
        });

        // A back-key cancel bypasses both button handlers, so this is where the online button is
        // restored on that path.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                enableButtons();
            }
        });

        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only a button or the back key can close the dialog; taps outside it are ignored.
        setCanceledOnTouchOutside(false);
    }

    public void setNativeListener(View.OnClickListener paramOnClickListener) {
        nativeListener = paramOnClickListener;
    }

    public void setOnlineListener(View.OnClickListener paramOnClickListener) {
        onlineListener = paramOnClickListener;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void enableButtons() {
        setButtonsEnabled(true);
    }

    /**
     * Only the online button is affected: it is enabled or disabled, and its text is tinted with
     * the text_enable or text_disenable colour resource to match.
     */
    public void setButtonsEnabled(boolean enabled) {
        onlineButton.setEnabled(enabled);
        if (enabled) {
            onlineButton.setTextColor(context.getResources().getColor(
                    R.color.text_enable));
        } else {
            onlineButton.setTextColor(context.getResources().getColor(
                    R.color.text_disenable));
        }
    }
}
