/*
 * Before WebView is first used in a process, gives every secondary process its own WebView data
 * directory. The main process keeps the default one.
 */
package com.zalsatec.util;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

/**
 * Runs first in every process of the app. Since Android 9 two processes may not share one WebView
 * data directory, so each process other than the main one gets its own.
 */
public final class ProcessInitializer {
    public static void initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String process = Application.getProcessName();
            // Secondary processes are named with a colon suffix: "app:push" gets the suffix
            // "push". A name without a colon, or a null name, leaves the directory unchanged.
            int colon = process == null ? -1 : process.indexOf(':');
            if (colon >= 0) {
                WebView.setDataDirectorySuffix(process.substring(colon + 1));
            }
        }
    }
}
