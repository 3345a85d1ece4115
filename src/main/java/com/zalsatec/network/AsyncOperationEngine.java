/*
 * Runs AsyncOperation work on background threads: one engine for network operations and one for
 * local ones, each created on first use with five worker threads over a queue of at most 100
 * items. execute routes an operation to enqueue, which refuses it when matchAgainst finds an equal
 * one queued or running. Workers pull work through takeNextOperation, which takes the queue head
 * while the queue fits the free slots and the highest priority otherwise. The queue, each worker's
 * current operation and the slot count are shared between threads under one OperationLock, where
 * enqueue's counted locking makes pickers step aside. onSuccess runs on the main thread, onFailure
 * on the worker.
 */
package com.zalsatec.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncOperationEngine {

    protected ArrayList<WorkerThread> workers;
    private ArrayBlockingQueue<AsyncOperation> workQueue;
    private static AsyncOperationEngine netEngine;
    private static AsyncOperationEngine localEngine;
    private static String LOG_TAG = "ZalsaTec:AsyncOperationEngine";
    private OperationLock lock = new OperationLock();
    /**
     * Static and bumped by every constructor, so thread names keep rising after shutdown and
     * re-creation; the synchronized getters keep two constructions from overlapping.
     */
    private static int instanceCount = 0;
    /**
     * Count of workers not running an operation: it starts at 5, and a worker takes one before
     * runOperation and gives it back after runOperation returns.
     */
    private AtomicInteger availableSlots = new AtomicInteger(5);

    protected AsyncOperationEngine(String name) {
        workers = new ArrayList<WorkerThread>();
        workQueue = new ArrayBlockingQueue<AsyncOperation>(100);
        instanceCount++;

        startWorkers(5, name);
    }

    public static void execute(AsyncOperation work) {
        if (work.isNetworkOperation()) {
            getNetEngine().enqueue(work);
        } else {
            getLocalEngine().enqueue(work);
        }
    }

    protected synchronized static AsyncOperationEngine getNetEngine() {
        if (netEngine == null) {
            netEngine = new AsyncOperationEngine("Async_Net_Operation_Engine");
        }
        return netEngine;
    }

    protected synchronized static AsyncOperationEngine getLocalEngine() {
        if (localEngine == null) {
            localEngine = new AsyncOperationEngine("Async_Local_Operation_Engine");
        }
        return localEngine;
    }

    /**
     * Nulls both engines after stopping them, so the next execute builds fresh engines with new
     * workers.
     */
    public synchronized static void shutdown() {
        if (netEngine != null) {
            netEngine.stop();
            netEngine = null;
        }
        if (localEngine != null) {
            localEngine.stop();
            localEngine = null;
        }
    }

    private void startWorkers(int numWorkers, String name) {
        for (int i = 0; i < numWorkers; i++) {
            WorkerThread thread = new WorkerThread();
            // Be sure to set the name before starting the thread!
            thread.setName(name + "-" + instanceCount + "-" + i);
            workers.add(thread);
            thread.start();
        }
    }

    private AsyncOperation takeNextOperation() {
        try {
            // This lock backs off while an enqueue or duplicate check waits in lockCounted, so
            // adding work goes ahead of choosing it.
            lock.acquireWhenUncontended();
            if (workQueue.isEmpty()) {
                Log.d(LOG_TAG, "empty work item queue.");
                return null;
            }

            // Queue order is kept while the queue fits the free slots. Example: 3 queued with 5
            // slots free takes the head; 7 queued with 2 free goes to the priority scan.
            if (workQueue.size() <= availableSlots.get()) {
                Log.d(LOG_TAG, "enough resource for " + workQueue.size() + " work items, available:" + availableSlots.get());
                return workQueue.remove();
            } else {
                AsyncOperation[] currentWorks = workQueue.toArray(new AsyncOperation[0]);
                AsyncOperation candidate = null;
                for (int i = 0; i < currentWorks.length; i++) {
                    //guard candidate valid
                    AsyncOperation current = currentWorks[i];
                    if (candidate == null) {
                        candidate = current;
                        Log.d(LOG_TAG, "candidate initially picked: " + current);
                        continue;
                    }

                    //compare candidate & current
                    AsyncOperation.OperationPriority priority = candidate.getPriority();
                    // Enum compareTo follows declaration order, BACKGROUND < USER < EMERGENCY; the
                    // strict > keeps the earliest queued item among equal priorities.
                    if (current.getPriority().compareTo(priority) > 0) {
                        Log.d(LOG_TAG, "candidate changed, old: " + candidate + ", new: " + current);
                        candidate = current;
                    }
                }

                Log.d(LOG_TAG, "candidate :" + candidate
                        + " , picked in [" + Arrays.toString(currentWorks) + "]");
                // A worker blocked in take() holds no lock and can remove the candidate first;
                // then remove returns false, null is returned and this worker falls back to
                // take().
                if (workQueue.remove(candidate)) {
                    return candidate;
                } else {
                    Log.d(LOG_TAG, "exception in removal: " + candidate);
                }
            }
        } finally {
            lock.release();
        }

        return null;
    }

    protected boolean isDuplicate(AsyncOperation operation) {
        boolean isSame = false;

        try {
            lock.lockCounted();
            //check current queue:
            AsyncOperation[] currentWorks = (AsyncOperation[]) workQueue.toArray(
                    new AsyncOperation[0]);

            for (int i = 0; i < currentWorks.length; i++) {
                if (operation.matchAgainst(currentWorks[i]) == 0) {
                    Log.d(LOG_TAG, "found same operation in queue:" + currentWorks[i] +
                            ", against target:" + operation);
                    isSame = true;
                    break;
                }
            }
            //check current running:
            if (!isSame) {
                for (WorkerThread worker : workers) {
                    if (worker.current != null
                            && operation.matchAgainst(worker.current) == 0) {
                        Log.d(LOG_TAG, "found same operation running:" + worker.current +
                                ", against target:" + operation);
                        isSame = true;
                        break;
                    }
                }
            }
        } finally {
            lock.release();
        }

        return isSame;
    }

    /**
     * Returns false for a duplicate, or when the queue already holds 100 items and the operation
     * could not be added.
     */
    protected boolean enqueue(AsyncOperation operation) {
        try {
            // The lock is reentrant, so isDuplicate's own lockCounted nests here at a hold count
            // of 2 and each level releases its own hold; holding it across the check and the offer
            // keeps another enqueue from adding the same operation in between.
            lock.lockCounted();
            //check current existence in queue.
            boolean isSame = isDuplicate(operation);

            if (isSame) {
                Log.d(LOG_TAG, "isSame denying:" + operation);
                return false;
            }
            if (!workQueue.offer(operation)) {
                Log.d(LOG_TAG, "queue full, denying:" + operation);
                return false;
            }

            //check if too many work items in queue:
            if (workQueue.size() > 10) {
                AsyncOperation[] currentWorks = workQueue.toArray(
                        new AsyncOperation[0]);
                Log.d(LOG_TAG, "too many work items:" + Arrays.asList(currentWorks));
            }
        } finally {
            lock.release();
        }

        return true;
    }

    protected void runOperation(final AsyncOperation operation) throws Exception {
        try {
            String orgName = Thread.currentThread().getName();
            // The thread name gains the operation's class name while execute runs and is set back
            // once execute returns.
            Thread.currentThread().setName(orgName + "-" + operation.getClass().getSimpleName());
            operation.execute();
            Thread.currentThread().setName(orgName);
        } catch (Exception e) {
            // An exception from execute is printed and not rethrown, so the state check below
            // still runs and picks the callback.
            e.printStackTrace();
        }

        // This compares the state text, so any string with the same characters matches.
        if ("EXECUTED".equals(operation.getState())) {
            // onSuccess is posted to the main looper and so runs later on the UI thread, while
            // onFailure below runs at once on this worker.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "operation: " + operation);
                    operation.onSuccess();
                }
            });
        } else {
            // handle the fail operation.
            operation.onFailure();
            operation.getState();
        }
    }

    protected void stop() {
        for (WorkerThread worker : workers) {
            // Interrupting wakes workers blocked in workQueue.take(), whose InterruptedException
            // ends their loop; the others stop at the while check on their next turn.
            worker.interrupt();
        }
        lock.disableAndReleaseAll();
    }

    private class WorkerThread extends Thread {
        /**
         * Volatile because isDuplicate reads it from the enqueuing thread; null means the worker
         * is idle.
         */
        private volatile AsyncOperation current;

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Cleared first so the duplicate check does not see the last finished
                    // operation as running while this worker waits.
                    current = null;
                    current = takeNextOperation();

                    if (current == null) {
                        // take() blocks until work arrives and returns the queue head without the
                        // priority scan.
                        current = workQueue.take();
                    }
                    availableSlots.decrementAndGet();
                    runOperation(current);
                    current = null;
                    availableSlots.incrementAndGet();
                } catch (InterruptedException e) {
                    // The thread has been interrupted, so end the thread.
                    return;
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }
}
