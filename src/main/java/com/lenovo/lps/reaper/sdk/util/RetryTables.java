/*
 * Holds two public four-entry int tables: primary 1, 1, 2, 2 and secondary 1, 2, 4, 6.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class RetryTables
{

    public static final int retryPrimary[] = {
        1, 1, 2, 2
    };
    public static final int retrySecondary[] = {
        1, 2, 4, 6
    };

}
