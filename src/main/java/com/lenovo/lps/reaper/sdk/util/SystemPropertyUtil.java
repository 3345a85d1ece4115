/*
 * Wraps one reflective call to SystemProperties.get(String, String).
 */
package com.lenovo.lps.reaper.sdk.util;

import com.lenovo.lps.reaper.sdk.reflect.ReflectionUtils;

/** Reads a system property through the platform's hidden SystemProperties class. */
public final class SystemPropertyUtil {

    public static String get(String key, String def) {
        Object value = ReflectionUtils.invokeStaticMethod("android.os.SystemProperties", "get",
                new Class[] {String.class, String.class}, new Object[] {key, def});
        // A failed reflective call gives null, which maps to def; any other result is turned into
        // text.
        return value == null ? def : value.toString();
    }
}
