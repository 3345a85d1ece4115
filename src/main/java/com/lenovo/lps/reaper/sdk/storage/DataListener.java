/*
 * Keeps running totals across calls and logs the total, not the count just passed: onRead(300)
 * then onRead(120) logs 300 and then 420.
 */
package com.lenovo.lps.reaper.sdk.storage;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

/** Hears how many events a source read and removed, and logs the totals. */
public class DataListener {
    private int read;
    private int removed;

    public void onRead(int count) {
        read += count;
        GatedLog.infoIfEnabled("DataListener", "events read: " + read);
    }

    public void onRemoved(int count) {
        removed += count;
        GatedLog.infoIfEnabled("DataListener", "events removed: " + removed);
    }
}
