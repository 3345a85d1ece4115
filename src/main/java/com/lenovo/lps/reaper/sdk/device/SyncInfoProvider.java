/*
 * Stores the last sync time and upload time in the reaper_sync preferences. save writes both with
 * apply, and getSyncRecord reads them back. Only the presence of sync_time decides whether a
 * record exists; a missing upload_time then reads as 0.
 */
package com.lenovo.lps.reaper.sdk.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lps.reaper.sdk.model.SyncRecord;

/** Keeps the times of the last device id sync (didsync) in preferences. */
public final class SyncInfoProvider {
    private static final SyncInfoProvider instance = new SyncInfoProvider();

    public static SyncInfoProvider getInstance() {
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reaper_sync", Context.MODE_PRIVATE);
    }

    /** Null until the first sync. */
    public SyncRecord getSyncRecord(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains("sync_time") ? new SyncRecord(prefs.getLong("sync_time", 0), prefs.getLong("upload_time", 0)) : null;
    }

    public void save(Context context, long syncTime, long uploadTime) {
        prefs(context).edit().putLong("sync_time", syncTime).putLong("upload_time", uploadTime).apply();
    }
}
