/*
 * Formats the current time with one shared formatter, synchronized because SimpleDateFormat is not
 * thread-safe.
 */
package com.lenovo.lps.reaper.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("");
    
    public static synchronized String currentTimestamp() {
        return dateFormat.format(new Date());
    }
}
