/*
 * Gates server work. run checks ReaperConfig's isDeviceReady unless the task was built with force,
 * then calls execute, which calls the doWork that subclasses override.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.util.GatedLog;

/**
 * A task that talks to the servers: run() goes on to execute() only while traffic is permitted
 * (the manifest's days of no traffic have passed), unless the task is forced.
 */
public abstract class BaseTask implements Runnable {
    private final boolean force;

    public BaseTask() {
        this(false);
    }

    public BaseTask(boolean force) {
        this.force = force;
    }

    @Override
    public void run() {
        if (!force && !ReaperConfig.getInstance().isDeviceReady()) {
            GatedLog.infoIfEnabled("BaseTask", "traffic is not permitted yet.");
            return;
        }
        execute();
    }

    /**
     * Calling execute directly skips the readiness check in run.
     */
    public void execute() {
        doWork();
    }

    protected void doWork() {
        // The default only logs a warning, so a subclass without its own doWork does nothing.
        GatedLog.warnIfEnabled("BaseTask", getClass().getName() + " has no work.");
    }
}
