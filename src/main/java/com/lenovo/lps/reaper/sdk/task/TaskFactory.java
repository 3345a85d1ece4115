/*
 * Creates the SDK's runnables and wires each one with the event store, the sender and this
 * factory, as that task needs. The store and sender are copied into each task when it is created.
 * So setEventStore and setSender must be called first, and tasks created earlier keep the old or
 * null values.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.report.ReportSender;
import com.lenovo.lps.reaper.sdk.util.AddressType;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

public final class TaskFactory {
    private EventStore eventStore;
    private ReportSender sender;
    private IdleTask idleTask;

    public Runnable createInitialTask(final Context context) {
        final InitialEventTask task = new InitialEventTask();
        task.setContext(context);
        task.setEventStore(eventStore);
        task.setFactory(this);
        return task;
    }

    public Runnable createDetectTask(final String target, final AddressType detectType) {
        final DetectEventTask task = new DetectEventTask();
        task.setDetectType(detectType);
        task.setTarget(target);
        task.setEventStore(eventStore);
        task.setFactory(this);
        return task;
    }

    public Runnable createSaveTask(final Event event, final boolean forceReport) {
        // This is the only creator that can make a forced save task; initial and detect tasks are
        // always created unforced.
        final EventSaveTask task = new EventSaveTask(forceReport);
        task.setEvent(event);
        task.setEventStore(eventStore);
        task.setFactory(this);
        return task;
    }

    public Runnable createReportTask(final LogLevel level, final boolean forceReport) {
        // Report tasks get no factory, because EventReportTask keeps no factory and queues no
        // further tasks.
        final EventReportTask task = new EventReportTask();
        task.setEventStore(eventStore);
        task.setLevel(level);
        task.setSender(sender);
        task.setForce(forceReport);
        return task;
    }

    public Runnable createFlushTask() {
        // The flush task is constructed with true and gets the same store that the other tasks
        // use, set here through setAnalysisStore.
        final UploadSendAnalysisTask task = new UploadSendAnalysisTask(true);
        task.setAnalysisStore(eventStore);
        return task;
    }

    public Runnable createUploadTask() {
        final CacheFlushTask task = new CacheFlushTask();
        task.setEventStore(eventStore);
        return task;
    }

    public void setEventStore(final EventStore store) {
        this.eventStore = store;
    }

    public void setSender(final ReportSender sender) {
        this.sender = sender;
    }

    public Runnable createSendTask() {
        final SendTask task = new SendTask();
        task.setEventStore(eventStore);
        task.setFactory(this);
        return task;
    }

    /**
     * Synchronized so that concurrent callers share one IdleTask per factory instead of each
     * creating their own.
     */
    public synchronized Runnable getIdleTask() {
        if (idleTask == null) {
            idleTask = new IdleTask();
        }
        return idleTask;
    }

    public Runnable createBatchTask() {
        // Batch tasks are returned with no store or factory set.
        return new BatchTask();
    }
}
