/*
 * Refers to the one-entry ServerUrls array itself; both names share one array object.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class ServerAddresses
{

    public static final String serverUrls[] = ServerUrls.urls;

}
