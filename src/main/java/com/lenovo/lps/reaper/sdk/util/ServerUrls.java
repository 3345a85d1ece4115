/*
 * Holds a single fixed HTTP server base URL, also exposed through ServerAddresses.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class ServerUrls
{

    public static final String urls[] = {
        "http://203.0.113.1"
    };

}
