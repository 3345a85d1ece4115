/*
 * Routes runnables to four fixed executors by a priority number, each executor with a bounded
 * queue of 1000. The executors for priorities 2 and 3 have one thread each, so tasks sent there
 * run one at a time in submission order. Priorities 0 and 1 get two threads each.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskDispatcher {

    /**
     * The instance is created eagerly when the class loads.
     */
    private static TaskDispatcher instance = new TaskDispatcher();

    public static TaskDispatcher getInstance() {
        return instance;
    }

    private final ThreadPoolExecutor highPriorityPool = new ThreadPoolExecutor(2, 2, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

    private final ThreadPoolExecutor normalPriorityPool = new ThreadPoolExecutor(2, 2, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

    private final ThreadPoolExecutor sendExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

    private final ThreadPoolExecutor saveExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue(1000));

    public void submit(int priority, Runnable task) {
        try {
            final ThreadPoolExecutor executor;
            switch (priority) {
            case 0:
                executor = highPriorityPool;
                break;
            case 1:
                executor = normalPriorityPool;
                break;
            case 2:
                executor = sendExecutor;
                break;
            case 3:
                executor = saveExecutor;
                break;
            // An unknown priority drops the task silently.
            default:
                return;
            }
            executor.submit(task);
        } catch (RejectedExecutionException e) {
            GatedLog.errorAlways("TaskHandler", "Too Many Task At a Time. Please Wait...");
        } catch (Exception e) {
            GatedLog.errorWithCause("TaskHandler", e.getMessage(), e);
        }
    }
}
