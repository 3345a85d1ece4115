/*
 * Looks up and calls public methods by name at run time.
 */
package com.lenovo.lps.reaper.sdk.reflect;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

public final class ReflectionUtils {

    /** Null when the class or method is not there or the call fails. */
    public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object[] args) {
        try {
            return Class.forName(className).getMethod(methodName, types).invoke(null, args);
        } catch (Exception e) {
            GatedLog.debugIfEnabled("ReflectionUtils", className + "." + methodName + ": " + e);
            return null;
        }
    }

    public static Object invokeMethod(Object target, String methodName) throws Exception {
        // Finds a public no-argument method, inherited ones included. Unlike invokeStaticMethod,
        // every failure propagates, and a null target throws NullPointerException.
        return target.getClass().getMethod(methodName).invoke(target);
    }
}
