/*
 * Listens for package broadcasts and acts only when the data string names this app's own package
 * in the form "package:com.zalsatec". When that package is replaced, which is how an update of the
 * installed app arrives, every stored FileEntity record is deleted on a background thread, so the
 * updated app starts with no stored file entries.
 */
package com.zalsatec.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.util.LogUploader;

public class InstallPackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
            // getDataString can be null or empty, and the isEmpty check comes first so that equals
            // is never called on null.
            String intentData = intent.getDataString();
            if (!TextUtils.isEmpty(intentData) && intentData.equals("package:" + "com.zalsatec")) {
                // onReceive runs on the main thread, so the deletion is moved to an AsyncTask;
                // execute starts it right away and the receiver returns without waiting.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        FileEntity.deleteAll();
                        return null;
                    }
                }.execute();
            }
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_INSTALL")) {
            String packageName = intent.getDataString();
            if (!TextUtils.isEmpty(packageName) && packageName.equals("package:com.zalsatec")) {
                final String category = context.getString(R.string.category_install_uninstall);
                final String action = context.getString(R.string.action_install);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        LogUploader.reportEvent(category, action, "");
                        return null;
                    }
                };
            }
        }else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            String packageName = intent.getDataString();
            if (!TextUtils.isEmpty(packageName) && packageName.equals("package:com.zalsatec")) {
                final String category = context.getString(R.string.category_install_uninstall);
                final String action = context.getString(R.string.action_uninstall);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        LogUploader.reportEvent(category, action, "");
                        return null;
                    }
                };
            }
        }
    }
}
