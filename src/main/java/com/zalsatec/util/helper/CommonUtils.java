/*
 * Static helpers for Android code: making and emptying local folders, showing a server error as a
 * readable dialog, reading the current network type and the device language, and turning a seconds
 * timestamp into text. None keeps state; each call works only from its arguments.
 */
package com.zalsatec.util.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalsatec.R;
import com.zalsatec.view.dialog.ResDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CommonUtils {

    /**
     * mkdir makes only the last folder, so a missing parent leaves nothing created; a plain file
     * in the way is deleted and replaced by a folder.
     */
    public static void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        } else {
            if (!file.isDirectory()) {
                file.delete();
                file.mkdir();
            }
        }

    }

    /** The directory emptied and there (SettingsFragment clears the cache with it). */
    public static void ensureDirectory(File dir) {
        // Files at every depth are deleted first while subfolders are kept, empty; the second call
        // then finds the folder and leaves it, or creates it if it was missing.
        deleteRecursively(dir);
        ensureDirectory(dir.getPath());
    }

    public static void deleteRecursively(File dir) {
        if (dir == null) {
            return;
        }
        // Returns at once for a missing path, a plain file or an empty folder, so the loop below
        // only runs when there are entries.
        if (!(dir.exists() && dir.isDirectory() && dir.listFiles().length != 0)) {
            return;// 如果文件不存在直接返回
        }

        File[] fileList = dir.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                file.delete();
            }
        }
    }

    public static void showErrorDialog(Context context, String title, String message) {
        ResDialog.Builder builder = new ResDialog.Builder(context);
        builder.setTitle(title);

        // Checks run in this order and the first substring found wins; "http returned code: 500"
        // shows the R.string.error_net text followed by "500", and an unknown message is shown as
        // given.
        if (message.indexOf("md5 error") != -1) {
            builder.setMessage(context.getString(R.string.error_md5));
        } else if (message.indexOf("http returned code: ") != -1) {
            builder.setMessage(message.replace("http returned code: ",
                    context.getString(R.string.error_net)));
        } else if (message.indexOf("timed out") != -1) {
            builder.setMessage(context
                    .getString(R.string.error_connection_timeout));
        } else if (message.indexOf("http not connection: ") != -1) {
            builder.setMessage(context.getString(R.string.error_net));
        } else {
            builder.setMessage(message);
        }
        builder.setNegativeButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog,
                                        int which) {

                    }

                });
        builder.create().show();
    }

    public static int getNetworkType(Context ctx) {
        try {
            NetworkInfo.State wifiState = null;
            NetworkInfo.State mobileState = null;
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked before Wi-Fi, so with both up the result is 2; any exception, such
            // as a missing Wi-Fi NetworkInfo, falls through to 3.
            wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ni != null) {
                mobileState = ni.getState();
                if (mobileState == NetworkInfo.State.CONNECTING || mobileState == NetworkInfo.State.CONNECTED) {
                    return 2;
                }
            }
            if (wifiState == NetworkInfo.State.CONNECTING || wifiState == NetworkInfo.State.CONNECTED) {
                return 1;
            }
        } catch (Exception e) {
            Log.w("Tools", e.getMessage(), e);
        }

        return 3;
    }


    /** Type 3 of getNetworkType is "no connection". */
    public static boolean isNetworkAvailable(Context ctx) {
        return getNetworkType(ctx) != 3;
    }

    public static boolean isEnglishLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only the language code is tested, so "en" matches whatever the country.
        return language.endsWith("en") ? true : false;
    }


    public static String formatDate(String time, String pattern) {
        if (time == null || time.isEmpty() || time.equals("null")) {
            return "";
        } else {
            pattern = pattern == null || pattern.isEmpty() ? "yyyy-MM-dd HH:mm:ss" : pattern;
            // The time is in seconds; appending "000" turns it into milliseconds, so "12" becomes
            // 12000 ms, and text that is not a number makes Long.valueOf throw
            // NumberFormatException.
            return new SimpleDateFormat(pattern).format(new java.sql.Date(Long.valueOf(time + "000")));
        }
    }

}
