/*
 * Tagged Android logging for the analytics tracker, where most levels print only in debug mode.
 * Debug mode is worked out lazily on the first check. It is on when forced or when a marker file
 * exists on external storage. That first check also sets GatedLog to match the file. Errors always
 * print, but stack traces print only in debug mode.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The Analytics Tracker Logger. Used to provide debug logs of the
 * Analytics Tracker.
 * 
 */
public final class AnalyticsLogger {

    /**
     * Not set anywhere in this class, so debug mode here follows the marker file.
     */
    private static boolean forceDebug = false;
    private static boolean initialized = false;
    private static boolean debugFileExists = false; 

    /**
     * Logs a bare error tag and then the exception message as two separate entries.
     */
    public static void logException(Exception e) {
        logErrorAlways("[error]");

        logThrowable(e);
    }

    public static void logInfo(String msg) {
        logInfoGated("[info] " + msg);
    }

    /**
     * The file is checked once per process; creating or deleting it later has no effect until the
     * process restarts.
     */
    public static boolean isDebugEnabled() {
        if (!initialized) {
            initDebugFlag();
        }
        return forceDebug || debugFileExists;
    }
    
    private static void initDebugFlag() {
        String path;
        initialized = true;

        path = Environment.getExternalStorageDirectory().getPath() + "/debugmms.txt";
        debugFileExists = new File(path).exists();
        GatedLog.setEnabled(debugFileExists);
    }

    /**
     * A null exception, or a null message, is logged as empty text; the stack trace is attached
     * only in debug mode.
     */
    public static void logThrowable(Exception e) {
        String msg = "";
        if (e != null) {
            msg = e.getMessage() == null ? "" : e.getMessage();
        }
        if ((isDebugEnabled()) && (e != null)) {
            Log.e("AnalyticsTrackerLog", msg, e);
        } else {
            Log.e("AnalyticsTrackerLog", msg);
        }
    }

    public static void logStatus(String msg) {
        logVerboseGated("[status] " + msg);
    }

    public static void logCall(String msg) {
        logDebugGated("[call] " + msg);
    }

    public static void logWarning(String msg) {
        logWarningGated("[warning] " + msg);
    }

    public static void logError(String msg) {
        logErrorAlways("[error] " + msg);
    }

    public static void logVerboseGated(String msg) {
        if (isDebugEnabled()) {
            Log.v("AnalyticsTrackerLog", msg);
        }
    }

    public static void logDebugGated(String msg) {
        if (isDebugEnabled()) {
            Log.d("AnalyticsTrackerLog", msg);
        }
    }

    public static void logInfoGated(String msg) {
        if (isDebugEnabled()) {
            Log.i("AnalyticsTrackerLog", msg);
        }
    }

    public static void logWarningGated(String msg) {
        if (isDebugEnabled()) {
            Log.w("AnalyticsTrackerLog", msg);
        }
    }

    /**
     * Bypasses the debug check.
     */
    public static void logErrorAlways(String msg) {
        Log.e("AnalyticsTrackerLog", msg);
    }


}
