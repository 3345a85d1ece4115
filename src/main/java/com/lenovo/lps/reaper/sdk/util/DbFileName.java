/*
 * Returns one of two database file names, chosen on each call by ReaperConfig's isSystemReady
 * flag.
 */
package com.lenovo.lps.reaper.sdk.util;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;

public final class DbFileName
{

    public static String getDbFileName()
    {
        return ReaperConfig.getInstance().isSystemReady() ? "shenqi_reaper.db" : "lenovo_reaper.db";
    }
}
