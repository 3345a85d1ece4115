/*
 * Passes event batches to one shared EventReporter.
 */
package com.lenovo.lps.reaper.sdk.report;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.send.SendRecord;

/** Sends a batch of events through one EventReporter; returns what postEvents returns, 0 for no events. */
public final class ReportSender {
    private final EventReporter reporter = new EventReporter();

    public int send(Event[] events) {
        return send(events, null);
    }

    /**
     * Being synchronized, concurrent callers post their batches one at a time through the same
     * reporter. A null or empty array returns 0 without touching it.
     */
    public synchronized int send(Event[] events, SendRecord record) {
        if (events == null || events.length == 0) {
            return 0;
        }
        return reporter.postEvents(events, record);
    }
}
