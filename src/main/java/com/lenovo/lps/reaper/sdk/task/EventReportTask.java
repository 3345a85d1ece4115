/*
 * Sends the stored events of one log level through a ReportSender when reporting is forced, when
 * enough events are stored, or when enough time has passed since the last report. execute first
 * checks traffic permission, then count or time, and then calls sendEvents. sendEvents loads the
 * level's events and sends them; when the send counts as done it saves the report time and passes
 * the events back to the store. After any send that did not return -1, the task sleeps for the
 * interval StatsManager gives. The store, sender and level must be set before execute runs.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.send2.StatsManager;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.report.ReportSender;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

public final class EventReportTask extends BaseTask {
    private EventStore eventStore;
    private ReportSender sender;
    private LogLevel level;
    private boolean force;

    public void setEventStore(EventStore store) {
        this.eventStore = store;
    }

    public void setSender(ReportSender sender) {
        this.sender = sender;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    private int sendEvents(LogLevel level) {
        // -1 is also the result when loading or sending throws, because the exception skips the
        // assignment; execute treats that as needing no delay.
        int result = -1;
        Event[] events = null;

        try {
            events = eventStore.loadEventsByLevel(level);
            result = sender.send(events);

            // Any result other than 0 or -1 counts as a send that went through; only then is the
            // report time saved and the sent events removed from the store. A result of 0 is
            // logged as nothing reported.
            if (result != 0 && result != -1) {
                ReaperConfig.getInstance().saveReportTime();

                eventStore.insertEvents(events);
            }
            else {
                GatedLog.infoIfEnabled("EventReportTask", "no reported event.");
            }
        }
        catch (Exception e) {
            GatedLog.errorAlways("EventReportTask", "some error occured when dispatch. " + e.getMessage());
        }

        return result;
    }

    private boolean isCountReached(LogLevel level) {
        boolean result = true;

        int count = eventStore.countEventsByLevel(level);
        int threshold = AppInfoProvider.getInstance().getThreshold(level);

        // Reached means a count at or above the level's threshold: with a threshold of 50, 49
        // events give false and 50 give true.
        if (count < threshold) {
            result = false;
        }

        return result;
    }

    private void delayBeforeSend() {
        int seconds = StatsManager.getInstance().currentInterval();

        if (seconds != 0) {
            try {
                // When this task is submitted on priority 2, as EventSaveTask does, the sleep
                // holds the only send thread, so every send task queued behind it waits.
                Thread.sleep(seconds * 1000L);
            }
            catch (InterruptedException e) {
                // An interrupt ends the wait early and resets StatsManager.
                StatsManager.getInstance().reset();
                e.printStackTrace();
            }
        }
    }

    private boolean isTimeToSend() {
        boolean result = false;

        final long lastSend = ReaperConfig.getInstance().getLastSyncTime();
        final long lastReport = ReaperConfig.getInstance().getLastReportTime();

        // The value from getLastSyncTime is used as a minimum gap in milliseconds. With 60000 and
        // a last report 90000 ms ago, 60000 <= 90000, so sending is due; with a report 30000 ms
        // ago it is not.
        result = lastSend <= (System.currentTimeMillis() - lastReport);

        return result;
    }

    @Override
    public void execute() {
        String status = "";
        // force skips this traffic check as well as the count and time checks below.
        if (!force && !AppInfoProvider.getInstance().isTrafficAllowed(level)) {
            GatedLog.infoIfEnabled("EventReportTask", "not ready for reporting.");
            status = "no need send log: the priority of current network is traffic off.";
        }
        else if (force || isCountReached(level) || isTimeToSend()) {
            // The sending branch returns without logging a status.
            if (sendEvents(level) != -1) {
                delayBeforeSend();
            }
            return;
        }
        else {
            GatedLog.infoIfEnabled("EventReportTask", "current number of events is not enough.");
            status = "no need send log: current storage number of events is not enough.";
        }
        AnalyticsLogger.logStatus(status);
    }

}
