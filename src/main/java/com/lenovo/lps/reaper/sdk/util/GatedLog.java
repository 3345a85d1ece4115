/*
 * Android log wrapper controlled by one static flag, which starts off and is set through
 * setEnabled. Verbose, info, debug and warn print only when the flag is on. errorAlways always
 * prints. errorWithCause always prints, but adds the full stack trace only when the flag is on.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.util.Log;

public final class GatedLog {
    private static boolean enabled = false;
    
    public static void verboseIfEnabled(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void infoIfEnabled(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void debugIfEnabled(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void warnIfEnabled(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void errorAlways(String tag, String msg) {
        Log.e(tag, msg);
    }
    
    /**
     * When disabled, folds the throwable's class and message into the text instead, so t must be
     * non-null.
     */
    public static void errorWithCause(String tag, String msg, Throwable t) {
        if (enabled) {
            Log.e(tag, msg, t);
        } else {
            Log.e(tag, msg
                    + ", " + t.getClass()
                    + ", " + t.getMessage());
        }
    }

    public static void setEnabled(boolean enabled) {
        GatedLog.enabled = enabled;
    }
    
    public static boolean isEnabled() {
        return GatedLog.enabled;
    }
    

}
