/*
 * Computes two upload limits from an event count and a byte count. Each count is rounded up to
 * units of 300, then capped by a default or by duration-based table values. The first limit then
 * gains one, and the second is scaled by 1.3 and truncated.
 */
package com.lenovo.lps.reaper.sdk.util;

public final class TransferSizer {
    /**
     * Defaults cap at 2 and 6. Example: 700 events round up to 3 units, are capped to 2 and
     * returned as 3. 1000 bytes round up to 4 units, stay under 6 and become int(5.2) = 5.
     */
    public static int[] computeTransferParams(int eventCount, int byteCount) {
        int[] h = new int[]{2, 6};
        
        h[0] = Math.min(
            eventCount % 300 > 0 ? (eventCount / 300 + 1)
                                 : eventCount / 300,
            h[0]);
        // Bytes round up only when the remainder exceeds 10: 611 bytes give 3 units but 610 give
        // 2.
        h[1] = Math.min(
            byteCount % 300 > 10 ? (byteCount / 300 + 1)
                                 : byteCount / 300,
            h[1]);
        h[0]++;
        h[1] = (int)(h[1] * 1.3);
        
        return h;
    }

    /**
     * Limits are picked from the tables by the duration in minutes.
     */
    public static int[] computeTransferParamsForDuration(
            int eventCount, int byteCount, long durationMillis) {
        // Both entries are overwritten by whichever branch runs below.
        int[] h = new int[]{1, 1};
        
        // Buckets by whole minutes: 1 to 30, 31 to 240, 241 to 960, and everything else, including
        // under one minute or negative, uses the last column.
        if (durationMillis / 60000L >= 1
                && durationMillis / 60000L <= 30) {
            h[0] = RetryTables.retryPrimary[0];
            h[1] = RetryTables.retrySecondary[0];
        } else if (durationMillis / 60000L > 30
                && durationMillis / 60000L <= 240) {
            h[0] = RetryTables.retryPrimary[1];
            h[1] = RetryTables.retrySecondary[1];
        } else if (durationMillis / 60000L > 240
                && durationMillis / 60000L <= 960) {
            h[0] = RetryTables.retryPrimary[2];
            h[1] = RetryTables.retrySecondary[2];
        } else {
            h[0] = RetryTables.retryPrimary[3];
            h[1] = RetryTables.retrySecondary[3];
        }
        
        h[0] = Math.min(
            eventCount % 300 > 0 ? (eventCount / 300 + 1)
                                 : eventCount / 300,
            h[0]);
        h[1] = Math.min(
            byteCount % 300 > 10 ? (byteCount / 300 + 1)
                                 : byteCount / 300,
            h[1]);
        h[0]++;
        h[1] = (int)(h[1] * 1.3);
        
        return h;
    }
}
