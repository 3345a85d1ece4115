/*
 * Runs one delta round for a folder path on the sync executor and decides what follows from the
 * folder's hasMore after that round. cancel only sets a flag, which is read before and after the
 * round, so it never interrupts a DeltaSyncTask that is already running.
 */
package com.zalsatec.service;

import com.zalsatec.model.FileEntity;
import com.zalsatec.network.request.DeltaSyncTask;

/**
 * One delta sync of a folder path for SyncDeltaService. Tasks are equal by path, so the queue holds
 * a path once; a reply with has_more schedules the next round, the last one broadcasts a refresh.
 */
class SyncTask implements Runnable {
    final String path;
    private final SyncDeltaService service;
    /**
     * Volatile, so a cancel made on another thread is seen by the worker.
     */
    private volatile boolean cancelled;

    SyncTask(String path, SyncDeltaService service) {
        this.path = path;
        this.service = service;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled) return;
        // The intent carries a path only, so the folder is looked up with the default (empty) path
        // type; the stored folder keeps the last cursor, an unknown path starts a full sync.
        FileEntity folder = FileEntity.findByPath(path, "");
        if (folder == null) folder = FileEntity.fromPath(path, "");
        new DeltaSyncTask(folder, null).execute();
        // A cancel during the round still lets the round finish, but it stops both the next round
        // and the broadcast.
        if (cancelled) return;
        if (folder.hasMore) {
            service.scheduleSync(new SyncTask(path, service));
        } else {
            service.sendRefreshBroadcast(path);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncTask && ((SyncTask) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        // Matches equals, which keeps hash-based lookups consistent; path must not be null.
        return path.hashCode();
    }
}
