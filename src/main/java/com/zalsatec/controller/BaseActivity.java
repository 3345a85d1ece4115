/*
 * Adds a shared loading dialog and a runtime-permission helper on top of BaseKickActivity.
 * showProgress and dismissProgress act only when the dialog exists and is in the opposite state,
 * so repeated calls do nothing extra. requestPermissions either answers at once or stores its
 * callback in permissionCallback, which onRequestPermissionsResult later reads to report the
 * outcome.
 */
package com.zalsatec.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.zalsatec.R;

public class BaseActivity extends BaseKickActivity {

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private Dialog progressDialog;
    private PermissionCallback permissionCallback;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new Dialog(this, R.style.noback_dialog);
        progressDialog.setContentView(R.layout.loading_dialog_content_view);
        progressDialog.setOwnerActivity(this);
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }

    public void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        // Runtime permission checks start at API 23; below that the loop is skipped and the
        // callback gets true at once.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                checkSelfPermission(permission);
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    this.permissionCallback = callback;
                    // The whole array is requested, not just the missing permission, under request
                    // code 0.
                    requestPermissions(permissions, 0);
                    return;
                }
            }
        }
        callback.onResult(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (permissionCallback == null) {
            return;
        }
        // granted stays true only if every entry is granted; an empty array also leaves it true.
        boolean granted = true;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        permissionCallback.onResult(granted);
    }
}
