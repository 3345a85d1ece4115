/*
 * Fixes configHost once, at class load: empty when replaceWithQuestionMarks of the device
 * manufacturer returns empty, otherwise a fixed HTTP host.
 */
package com.lenovo.lps.reaper.sdk.util;

import android.os.Build;

public final class ConfigHost
{

    private static String resolveConfigHost()
    {
        if ("".equals(SdkUtils.replaceWithQuestionMarks(Build.MANUFACTURER)))
        {
            return "";
        } else
        {
            return "http://config.stats.example";
        }
    }

    public static final String configHost = resolveConfigHost();

}
