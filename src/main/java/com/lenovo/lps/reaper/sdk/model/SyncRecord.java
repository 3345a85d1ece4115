/*
 * Holds two longs, syncTime and uploadTime, set once by the constructor; the fields are final and
 * there are no setters, so a record never changes after it is built.
 */
package com.lenovo.lps.reaper.sdk.model;

/** When the device id was last synced with the server, and the server's time of that sync. */
public final class SyncRecord {
    private final long syncTime;
    private final long uploadTime;

    public SyncRecord(long syncTime, long uploadTime) {
        this.syncTime = syncTime;
        this.uploadTime = uploadTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public long getUploadTime() {
        return uploadTime;
    }
}
