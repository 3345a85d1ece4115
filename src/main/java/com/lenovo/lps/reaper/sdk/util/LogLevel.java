/*
 * Two ordered log levels; LogLevelConstants reads the ordinal of LV1.
 */
package com.lenovo.lps.reaper.sdk.util;

public enum LogLevel {

    LV0,

    LV1
}
