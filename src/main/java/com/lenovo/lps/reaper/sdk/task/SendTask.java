/*
 * Runs on a timer. When DnsFailureReporter is enabled and SendTimer's interval has elapsed, it
 * counts the stored events per level and asks TransferSizer how many report tasks each level
 * needs, then submits them. It then queues a flush of the send statistics when due and uploads
 * pending messages. setEventStore and setFactory must be called before run.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.DnsFailureReporter;
import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.message.MessageManager;
import com.lenovo.lps.reaper.sdk.send2.ReportStats;
import com.lenovo.lps.reaper.sdk.send2.SendTimer;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.TransferSizer;

/**
 * The timed dispatch: once the task interval has passed, queues report tasks for the stored events
 * of both levels, the send statistics when due, and the pending messages.
 */
final class SendTask implements Runnable {
    private EventStore eventStore;
    private TaskFactory factory;

    public void setEventStore(EventStore store) {
        this.eventStore = store;
    }

    public void setFactory(TaskFactory factory) {
        this.factory = factory;
    }

    @Override
    public void run() {
        if (!DnsFailureReporter.getInstance().isEnabled() || !SendTimer.getInstance().isIntervalElapsed()) {
            return;
        }
        // The timer restarts before the work, so a failure further down still waits a full
        // interval before the next attempt.
        SendTimer.getInstance().resetTimer();
        int level0 = eventStore.countEventsByLevel(LogLevel.LV0);
        int level1 = eventStore.countEventsByLevel(LogLevel.LV1);
        int[] tasks = TransferSizer.computeTransferParams(level0, level1);
        // A level with no events gets no tasks, whatever computeTransferParams returned for it.
        for (int i = 0; level0 > 0 && i < tasks[0]; i++) {
            TaskDispatcher.getInstance().submit(2, factory.createReportTask(LogLevel.LV0, false));
        }
        for (int i = 0; level1 > 0 && i < tasks[1]; i++) {
            TaskDispatcher.getInstance().submit(2, factory.createReportTask(LogLevel.LV1, false));
        }
        if (ReportStats.getInstance().shouldReport()) {
            ReaperConfig.getInstance().saveAnalysisTime();
            TaskDispatcher.getInstance().submit(2, factory.createFlushTask());
        }
        MessageManager.getInstance().uploadMessages(false);
        AnalyticsLogger.logStatus("timed send: level0 = " + level0 + " level1 = " + level1);
    }
}
