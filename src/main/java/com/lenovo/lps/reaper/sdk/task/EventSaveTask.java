/*
 * Takes one event into the shared EventCache and, when the cache must be flushed, writes it to the
 * store and starts sending according to the app's network priority. run checks that saving is
 * allowed, builds the event through the overridable createEvent, and caches it. It flushes on
 * force, on a level-zero event, on a full cache or on a timed-out flush. It then dispatches one of
 * four ways through TaskDispatcher: nothing, an upload task, batched report tasks, or one realtime
 * report task. After a successful flush it may also queue an analysis flush task. The factory and
 * the store must be set before run.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.send2.ReportStats;
import com.lenovo.lps.reaper.sdk.eventcache.EventCache;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.net.NetUtil;
import com.lenovo.lps.reaper.sdk.net.NetworkHelper;
import com.lenovo.lps.reaper.sdk.DnsFailureReporter;
import com.lenovo.lps.reaper.sdk.send2.SendTimer;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.TransferSizer;

public class EventSaveTask implements Runnable {
    private Event event;
    private EventStore eventStore;
    private TaskFactory factory;
    /**
     * One EventCache instance serves every save task, so events from separate tasks build up
     * together until a flush.
     */
    private EventCache eventCache = EventCache.getInstance();;
    private boolean force = false;

    public EventSaveTask(boolean force) {
        this.force = force;
        eventStore = null;
    }

    protected Event createEvent() {
        return event;
    }

    public synchronized void setEventStore(EventStore store) {
        // Setting the store also points the shared cache at it, so every task's cache flushes into
        // whichever store was set last.
        eventStore = store;
        eventCache.setDbManager(eventStore);
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setFactory(TaskFactory factory) {
        this.factory = factory;
    }

    public void run() {
        boolean isSimSlotTwoReady = ReaperConfig.getInstance().isSimSlotTwoReady();
        // Saving is allowed when DnsFailureReporter is enabled or when the second SIM slot is
        // ready; either one alone is enough.
        boolean isAllow = DnsFailureReporter.getInstance().isEnabled() || isSimSlotTwoReady;
        if (!isAllow) {
            String msg = "event not save when sdk disabled";
            AnalyticsLogger.logWarning(msg);
            return;
        }

        event = createEvent();
        boolean isInvalid = event == null
                || !Event.isSendable(event.getEventType(), event.getLabel(), event.getValue());
        // A forced task goes on with an invalid or null event: the event is not cached, but the
        // flush and the dispatch still run.
        if (!force && isInvalid) {
            GatedLog.warnIfEnabled("EventSaveTask", "generate event fail.");
            return;
        }
        if (!isInvalid) {
            eventCache.addEvent(event);
        }

        if (AnalyticsLogger.isDebugEnabled()) {
            AnalyticsLogger.logStatus("EventCache is Full: " + eventCache.isFull());
            AnalyticsLogger.logStatus("Event flush interval is Over 1 minute: " + eventCache.isFlushTimeout());
        }

        String status;
        // For a non-forced task a null event never reaches isLevelZero, because run already
        // returned for it above.
        if (!force && !eventCache.isLevelZero(event) && !eventCache.isFull() && !eventCache.isFlushTimeout()) {
            status = "no need send log: current cache number of events is not enough.";
        } else {
            if (flushCache()) {
                AnalyticsLogger.logStatus("flush event success!");

                dispatchByNetwork();

                triggerReport();
                return;
            }
            status = "flush event error!";
        }
        AnalyticsLogger.logStatus(status);
    }

    private boolean flushCache() {
        boolean result = false;
        // When shouldFlush is true, the cached events are cleared instead of written, and the
        // flush still reports success, so dispatch goes on.
        if (!eventCache.shouldFlush()) {
            result = eventCache.flushEvents();
        }
        else {
            result = true;
            eventCache.clearEvents();
            String msg = "db num above " + ReaperConfig.getInstance().getSimCount();
            AnalyticsLogger.logStatus(msg);
        }
        return result;
    }

    private void dispatchByNetwork() {
    	// Resetting the flush time first restarts the timeout that isFlushTimeout checks,
    	// whichever branch follows.
    	eventCache.resetFlushTime();
        int network = ReaperConfig.getInstance().getNetworkType();
        int priority = AppInfoProvider.getInstance().getNetworkPriority();
        String msg;
        // For priority 3 this blocks until the runtime state leaves -1 or about 20 seconds pass,
        // so the branches below see a settled state.
        waitForServiceCheck(priority, network);
        // A priority of -1 lets the network type decide. For example, priority -1 with network 2
        // takes the batch branch, the same as priority 2. Priority 1 sends nothing here.
        if (priority == 1 || (priority == -1 && network == 1)) {
        	msg = "App Start Send, Now not send";
        } else if (priority == 3 || (priority == -1 && network == 3)) {
            // Runtime state 0 sends through the upload task on the one-thread save executor. Any
            // other state, including the 1 set after a timed-out wait, falls back to realtime
            // sending.
            if (ReaperConfig.getInstance().getRuntimeState() == 0) {
                if (DnsFailureReporter.getInstance().isAllowed()) {
                    TaskDispatcher.getInstance().submit(3, factory.createUploadTask());
                    msg = "Single Process Send.";
                } else {
                    msg = "only close data traffic to service!";
                    AnalyticsLogger.logWarning(msg);
                    return;
                }
            } else {
                sendRealtime(event);
                return;
            }
        } else if (priority == 2 || (priority == -1 && network == 2)) {
            sendLevelBatches();
            return;
        } else {
            sendRealtime(event);
            return;
        }

        AnalyticsLogger.logStatus(msg);
    }

    private void waitForServiceCheck(final int priority, final int network) {
        if (priority == 3 || (priority == -1 && network == 3)) {
            // Polls once a second, at most 20 times, and returns as soon as the state is no longer
            // -1; an interrupt only shortens that one wait.
            if (ReaperConfig.getInstance().getRuntimeState() == -1) {
                int i = 0;
                do {
                    boolean exit = (ReaperConfig.getInstance().getRuntimeState() != -1);
                    if (exit) {
                        return;
                    }
                    try {
                        final String msg = "waiting for checking service existing.";
                        GatedLog.infoIfEnabled("EventSaveTask", msg);
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e) {
                        final String msg = "InterruptedException when waiting for checking service existing.";
                        GatedLog.errorAlways("EventSaveTask", msg);
                    }
                    i += 1;
                } while (i < 20);
                // A state still at -1 after the last poll is set to 1, so later tasks skip the
                // wait and send in real time.
                if (ReaperConfig.getInstance().getRuntimeState() == -1) {
                    ReaperConfig.getInstance().setRuntimeState(1);
                }
            }
        }
    }

    private synchronized void sendLevelBatches() {
        boolean isService = NetUtil.isNetworkAvailable() && !ReaperConfig.getInstance().isSystemWritable();
        // The ternary condition reduces to "not connected and SIM slot one ready", so isNet is
        // false only in that case. Being connected gives true, and being disconnected with slot
        // one not ready also gives true.
        boolean isNet = !NetworkHelper.isConnected(ReaperConfig.getInstance().getContext())
                && (NetworkHelper.isConnected(ReaperConfig.getInstance().getContext())
                || ReaperConfig.getInstance().isSimSlotOneReady()) ? false : true;
        boolean isFre = SendTimer.getInstance().isIntervalElapsed() && isNet;
        // A forced task never sends batches, and the same holds for realtime sending below.
        boolean isSend = isService && !force && isFre;
        if (!isSend) {
            return;
        }
        // Resetting the shared SendTimer here makes later calls, from any task, see the interval
        // as not elapsed until it runs out again.
        SendTimer.getInstance().resetTimer();
        int level0 = eventStore.countEventsByLevel(LogLevel.LV0);
        int level1 = eventStore.countEventsByLevel(LogLevel.LV1);
        // result[0] and result[1] are the numbers of LV0 and LV1 report tasks to queue, worked out
        // from the stored counts and the last check time.
        int[] result = TransferSizer.computeTransferParamsForDuration(level0, level1, ReaperConfig.getInstance().getLastCheckTime());
        for (int i = 0, len = result[0]; i < len; i++) {
            // Priority 2 goes to the one-thread send executor, so these report tasks run one after
            // another in submission order.
            TaskDispatcher.getInstance().submit(2,
                    factory.createReportTask(LogLevel.LV0, false));
        }
        for (int i = 0, len = result[1]; i < len; i++) {
            TaskDispatcher.getInstance().submit(2,
                    factory.createReportTask(LogLevel.LV1, false));
        }
        final String msg = "InterVal Send level0 = " + result[0] + " level1 = " + result[1];
        AnalyticsLogger.logStatus(msg);
    }

    private void sendRealtime(final Event event) {
        // Because !force is required here, event.getPriority() is reached only by non-forced
        // tasks, whose event is never null at this point.
        boolean isAllow = NetUtil.isNetworkAvailable() && !ReaperConfig.getInstance().isSystemWritable() && !force;
        if (!isAllow) {
            return;
        }
        // The report task takes the event's own priority as the level to send.
        TaskDispatcher.getInstance().submit(2,
                factory.createReportTask(event.getPriority(), false));
        final String msg = "In time send";
        AnalyticsLogger.logStatus(msg);
    }

    private void triggerReport() {
        // This is reached only after a successful flush; the task from createFlushTask shares the
        // send executor with the report tasks.
        if (ReportStats.getInstance().shouldReport()) {
            ReaperConfig.getInstance().saveAnalysisTime();
            TaskDispatcher.getInstance().submit(2, factory.createFlushTask());
        }
    }
}
