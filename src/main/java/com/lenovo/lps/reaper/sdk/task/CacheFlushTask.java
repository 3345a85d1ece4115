package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;

import com.lenovo.lps.service.send.SingleSendProcess;
import com.lenovo.lps.reaper.sdk.send2.SingleSendProcessManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the stored events through the single-send process and removes the accepted (sent) ones from the
 * store.
 */
public final class CacheFlushTask implements Runnable {

    private EventStore eventStore = null;
    private List pendingEvents = new ArrayList();
    private SingleSendProcess filter = null;
    private boolean sending = false;

    public void setEventStore(EventStore store) {
        this.eventStore = store;
    }

    @Override
    public void run() {
        try {
            final Event[] events = eventStore.loadEvents();

            if (events != null && events.length > 0) {
                SingleSendProcessManager.getInstance().connect();
                filter = SingleSendProcessManager.getInstance().getService();
                // A null process returns early, but finally still queues the empty list.
                if (filter == null) {
                    return;
                }
                sending = true;
                for (final Event event : events) {
                    if (filter.send(event.toString())) {
                        pendingEvents.add(event);
                    }
                }
                AnalyticsLogger.logStatus("Process has sent finish + " + pendingEvents.size());
            }
        } catch (Exception e) {
            AnalyticsLogger.logThrowable(e);
        } finally {
            if (sending) {
                sending = false;
            }
            // The accepted events are removed even after an exception, including a partial list.
            // The list is then nulled, so each instance can run only once.
            eventStore.queueEvents(pendingEvents);

            pendingEvents.clear();
            pendingEvents = null;
        }
    }
}
