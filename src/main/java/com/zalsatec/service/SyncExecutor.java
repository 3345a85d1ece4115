/*
 * A ThreadPoolExecutor that records each Runnable in a second queue while a worker runs it. This
 * lets the service find and cancel tasks that have already left the waiting queue.
 */
package com.zalsatec.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that also keeps the tasks being run, so the service can cancel them.
 */
class SyncExecutor extends ThreadPoolExecutor {
    private final BlockingQueue<Runnable> running = new LinkedBlockingQueue<Runnable>();

    SyncExecutor(int core, int max, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue, ThreadFactory factory) {
        super(core, max, keepAlive, unit, queue, factory);
    }

    BlockingQueue<Runnable> getRunningTasks() {
        return running;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        running.add(r);
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // afterExecute is called even when the task throws, so a failed task still leaves the
        // running queue. Removal goes by equals, which for SyncTask means by path.
        running.remove(r);
    }
}
