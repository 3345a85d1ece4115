package com.zalsatec.network;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A fair reentrant lock that lets callers of lockCounted go before callers of
 * acquireWhenUncontended.
 */
public class OperationLock extends ReentrantLock {
    private AtomicInteger waitingCount = new AtomicInteger();
    /**
     * Once false, both acquire methods return without locking, but release still calls unlock, so
     * release without a matching lock throws IllegalMonitorStateException.
     */
    private boolean enabled = true;

    public OperationLock() {
        super(true);//ensure fairness by default
    }

    public void acquireWhenUncontended() {
        if (!enabled) {
            return;
        }

        lock();
        // A counted caller is waiting and this thread held no earlier hold, so the lock is handed
        // back and the attempt retried, letting the fair queue serve that caller first.
        if (waitingCount.get() > 0 && getHoldCount() == 1) {
            unlock();

            //recursively acquire again, once it matches the clause, we're giving
            //up of the lock, being granted when being owner made sure.
            acquireWhenUncontended();
        }
    }

    public void release() {
        unlock();
    }

    public void lockCounted() {
        if (!enabled) {
            return;
        }

        // The count is raised before blocking, so a thread in acquireWhenUncontended that gets the
        // lock sees the waiter and steps aside.
        waitingCount.incrementAndGet();
        lock();
        waitingCount.decrementAndGet();
    }

    public void disableAndReleaseAll() {
        enabled = false;
        while (getHoldCount() > 0) unlock();
    }
}
