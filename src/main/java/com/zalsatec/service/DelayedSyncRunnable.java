/*
 * A delayed step that feeds one sync task to the service's executor.
 */
package com.zalsatec.service;

/**
 * Hands a sync task to the service's executor once the delay has passed, unless the service has
 * stopped it in the meantime.
 */
class DelayedSyncRunnable implements Runnable {
    private final SyncDeltaService service;
    private final SyncTask task;

    DelayedSyncRunnable(SyncDeltaService service, SyncTask task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void run() {
        // contains uses SyncTask.equals by path, so a path already waiting is not queued twice. A
        // path that is already running is not checked here.
        if (!service.executor.isShutdown() && !service.executor.getQueue().contains(task)) {
            service.executor.execute(task);
        }
    }
}
