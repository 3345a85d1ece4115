/*
 * Refers to ServerIps' array itself, so an entry changed through either name shows in both.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class FallbackServers
{

    public static final String fallbackUrls[] = ServerIps.serverIps;

}
