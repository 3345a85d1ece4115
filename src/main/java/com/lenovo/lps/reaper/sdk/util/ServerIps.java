/*
 * Holds four fixed HTTP server base URLs, also exposed through FallbackServers.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class ServerIps
{

    public static final String serverIps[] = {
        "http://203.0.113.2", "http://203.0.113.3", "http://203.0.113.4", "http://203.0.113.5"
    };

}
