/*
 * Exposes defaultLevel, set once in a static initializer from LogLevelConstants.lv1Ordinal.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class DefaultConfig
{

    public static final int defaultLevel;

    static 
    {
        defaultLevel = LogLevelConstants.lv1Ordinal;
    }
}
