/*
 * Exposes the ordinal of LogLevel.LV1, which is 1 given the declaration order.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class LogLevelConstants {

    public static final int lv1Ordinal = LogLevel.LV1.ordinal();
}
