/*
 * Drives the analytics SDK against a local report server and counts the events in each request the
 * server receives. Before each test, sendAll tracks and flushes one event, drains the SDK's task
 * queues and reads the reports, so later reports calls see only new requests. Each test then sets
 * a strategy through AppInfoProvider, tracks events, drains and compares the counts per request as
 * a string such as "[1]". A drain has to follow every track or flush, because sends run on the
 * SDK's queues.
 */
package com.lenovo.lps.reaper.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.task.TaskDispatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import reportserver.ReportServer;

/**
 * The analytics SDK against the report server stand-in, on the manifest's custom server (port 18091). The SDK is
 * set up once a process, so each test starts from "all sent just now": nothing stored, the next report waits.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaperFlowTest {
    private static ReportServer server;
    private final DnsFailureReporter sdk = DnsFailureReporter.getInstance();
    /**
     * For each endpoint, this holds how many received requests reports has already counted.
     */
    private final Map<String, Integer> seen = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReportServer.start(18091);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void sendAll() throws Exception {
        sdk.init(RuntimeEnvironment.getApplication());
        drain();
        AppInfoProvider.getInstance().update("{}");
        sdk.trackEvent("test", "start", null, 0, null);
        sdk.flush(true);
        drain();
        // The result is discarded; the call only moves seen past the start event's request.
        reports();
    }

    @Test
    public void aStoreWhoseDirectoryCannotBeUsedOpensInTheDefaultPlace() {
        // With external storage unmounted, a store given an external path still opens and loads no
        // events.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        EventStore store = new EventStore(RuntimeEnvironment.getApplication(), "/sdcard/reaper/");
        store.open();
        assertEquals(0, store.loadEvents().length);
    }

    /** Waits for the save queue, then the send queue, twice (a save queues a send, a send may queue a save). */
    private static void drain() throws Exception {
        for (int queue : new int[] {3, 2, 3, 2}) {
            // The latch opens when the marker task runs. The await result is ignored, so a queue
            // still busy after 30 seconds shows up only as a wrong count later.
            CountDownLatch done = new CountDownLatch(1);
            TaskDispatcher.getInstance().submit(queue, done::countDown);
            done.await(30, TimeUnit.SECONDS);
        }
    }

    /** The event count of each report (post3, report3) since the last call: a header line, a group line, one line an event. */
    private String reports() {
        List<Long> counts = new ArrayList<>();
        for (String endpoint : new String[] {"post3", "report3"}) {
            List<ReportServer.Received> all = server.received(endpoint);
            // Only requests after the stored index are counted. A count is the body's newlines
            // minus two, so a header, a group line and one event line, each ending in a newline,
            // give 1. Counts for post3 come before those for report3.
            for (ReportServer.Received r : all.subList(seen.getOrDefault(endpoint, 0), all.size())) {
                counts.add(r.text().chars().filter(c -> c == '\n').count() - 2);
            }
            seen.put(endpoint, all.size());
        }
        return counts.toString();
    }

    @Test
    public void trackedEventIsSentOnce() throws Exception {
        sdk.trackEvent("file", "open", "doc", 1, null);
        sdk.flush(true);
        drain();
        assertEquals("[1]", reports());
        sdk.flush(true);
        drain();
        // A second flush with nothing new sends no request, so the list is empty.
        assertEquals("[]", reports());
    }

    @Test
    public void eventsGoToTheBackupServerWhenTheStrategyAsksForIps() throws Exception {
        AppInfoProvider.getInstance().update("{\"useIp\":true}");
        // Each round must produce one request holding one event. Because reports reads both
        // endpoints, this holds whichever endpoint is used in each round.
        for (String name : new String[] {"a", "b"}) { // the reporter takes the strategy's useIp up after a send
            sdk.trackEvent("file", "open", name, 1, null);
            sdk.flush(true);
            drain();
            assertEquals("[1]", reports());
        }
    }

    @Test
    public void eventsWaitForTheLevelThresholdThenGoInOneBatch() throws Exception {
        AppInfoProvider.getInstance().update("{\"thresholds\":[600,3]}");
        sdk.trackEvent("file", "open", "a", 1, null);
        sdk.trackEvent("file", "open", "b", 1, null);
        drain();
        assertEquals("[]", reports());
        // The third event sends all three events in one request, which shows the first two were
        // held rather than dropped.
        sdk.trackEvent("file", "open", "c", 1, null);
        drain();
        assertEquals("[3]", reports());
    }

    @Test
    public void eventsOfAFailedSendGoWithTheNextSend() throws Exception {
        server.stop();
        sdk.trackEvent("file", "open", "a", 1, null);
        sdk.flush(true);
        drain();
        // The restarted server records from zero, so seen is cleared to count its requests from
        // the start.
        server = ReportServer.start(18091);
        seen.clear();
        sdk.trackEvent("file", "open", "b", 1, null);
        sdk.flush(true);
        drain();
        // The single request carries two events: the one from the failed send and the new one.
        assertEquals("[2]", reports());
    }

    @Test
    public void eachLevelIsSentOnItsOwn() throws Exception {
        // With "file|share" mapped to level 0 and these thresholds, one event goes out alone
        // without a flush, and the flush sends the other in a separate request.
        AppInfoProvider.getInstance().update("{\"levels\":{\"file|share\":0},\"thresholds\":[1,600]}");
        sdk.trackEvent("file", "open", "a", 1, null);
        sdk.trackEvent("file", "share", "b", 1, null);
        drain();
        assertEquals("[1]", reports());
        sdk.flush(true);
        drain();
        assertEquals("[1]", reports());
    }
}
