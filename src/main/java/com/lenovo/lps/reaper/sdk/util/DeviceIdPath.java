/*
 * Returns one of two device-id paths, relative to a storage root, chosen on each call by
 * ReaperConfig's isSystemReady flag.
 */
package com.lenovo.lps.reaper.sdk.util;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;

public final class DeviceIdPath
{

    public static String getDidPath()
    {
        return ReaperConfig.getInstance().isSystemReady() ? "/.ZUKReaper/did" : "/.LenovoReaper/did";
    }
}
