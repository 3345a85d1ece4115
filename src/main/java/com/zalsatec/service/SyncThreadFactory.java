/*
 * Builds the sync pool's threads, numbered SyncDelta-1, SyncDelta-2 and so on from a shared
 * counter.
 */
package com.zalsatec.service;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the sync threads and runs them at background priority.
 */
class SyncThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // setThreadPriority acts on the calling thread, so it is set inside the new
                // thread, before the pool's work starts.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }
        }, "SyncDelta-" + count.incrementAndGet());
    }
}
