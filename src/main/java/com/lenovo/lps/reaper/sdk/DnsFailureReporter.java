/*
 * A singleton that sets the reporting SDK up once and then turns calls into tasks, submitted to
 * TaskDispatcher under the numbers 1, 2 or 3. init must run first: until it does, context is null
 * and every other method does nothing. Events go through TaskFactory save tasks into the
 * EventStore opened by init. They are sent by report tasks and by send tasks that a daemon Timer
 * queues every minute. Without an application token, init still stores the context but submits no
 * tasks, so isEnabled stays false.
 */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.content.Intent;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.eventcache.EventStore;
import com.lenovo.lps.reaper.sdk.message.MessageManager;
import com.lenovo.lps.reaper.sdk.report.ReportSender;
import com.lenovo.lps.reaper.sdk.send2.ReportStats;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.task.ReadAssignedDeviceIdTask;
import com.lenovo.lps.reaper.sdk.task.TaskDispatcher;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;
import com.lenovo.lps.reaper.sdk.task.UpgradeDispatchTask;
import com.lenovo.lps.reaper.sdk.util.AddressType;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The SDK's entry: init() reads the settings, opens the event database and starts the task
 * dispatcher (strategy, device id sync, initial event, and a timed send every minute); events are
 * recorded with trackEvent(); a host that fails to resolve is probed with a detect event.
 */
public final class DnsFailureReporter {
    private static final DnsFailureReporter instance = new DnsFailureReporter();

    private final TaskFactory factory = new TaskFactory();
    private Context context;
    private EventStore store;
    private Timer timer;

    public static DnsFailureReporter getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // A second init returns at once, even with a different context. Because context is set
        // late, a call that throws before that point can be retried.
        if (this.context != null) {
            return;
        }
        // Keeps the application context when there is one, so the singleton does not hold on to an
        // activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ReaperConfig config = ReaperConfig.getInstance();
        config.initialize(app);
        AppInfoProvider.getInstance().init(app);
        store = new EventStore(app);
        store.open();
        // clearEvents runs on every init, before any task can use the store.
        store.clearEvents();
        ReportStats.getInstance().setDao(store.getPageTable());
        factory.setEventStore(store);
        factory.setSender(new ReportSender());
        MessageManager.getInstance().init(app);
        Intent send = new Intent().setClassName(app.getPackageName(), "com.lenovo.lps.service.send.SingleSendService");
        // Runtime state is 0 when the app's own package declares SingleSendService, so
        // resolveService finds it; otherwise it is 1.
        config.setRuntimeState(app.getPackageManager().resolveService(send, 0) != null ? 0 : 1);
        // Set before the token check, so isAllowed can be true without a token while isEnabled
        // stays false.
        this.context = app;
        if (config.getSdkBuild() == null) {
            GatedLog.errorAlways("DnsFailureReporter", "no application token: the SDK stays off.");
            return;
        }
        TaskDispatcher dispatcher = TaskDispatcher.getInstance();
        // Queued in this order: device id read, idle task and batch task under 2, upgrade under 1,
        // and the initial event under 3, only when a SIM is present.
        dispatcher.submit(2, new ReadAssignedDeviceIdTask());
        dispatcher.submit(2, factory.getIdleTask());
        dispatcher.submit(2, factory.createBatchTask());
        dispatcher.submit(1, new UpgradeDispatchTask(app));
        if (config.isSimPresent()) {
            dispatcher.submit(3, factory.createInitialTask(app));
        }
        // A daemon timer doesn't keep the process alive. The first run comes 60000 ms after init
        // and then every 60000 ms; each run only queues a send task.
        timer = new Timer("reaper-send", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskDispatcher.getInstance().submit(1, factory.createSendTask());
            }
        }, 60000L, 60000L);
    }

    /** On once init has run with an application token, while the server's strategy leaves the SDK on. */
    public boolean isEnabled() {
        return context != null && ReaperConfig.getInstance().getSdkBuild() != null
                && ReaperConfig.getInstance().isFeatureEnabled();
    }

    /** Whether data traffic is permitted yet (the manifest's days of no traffic). */
    public boolean isAllowed() {
        return context != null && ReaperConfig.getInstance().isDeviceReady();
    }

    /** Records an event; it is saved, batched and reported by the tasks. */
    public void trackEvent(String category, String action, String label, double value, ParamMap params) {
        // Category is the only argument checked here; the others pass into the Event as they are.
        if (!isEnabled() || category == null) {
            return;
        }
        ReaperConfig config = ReaperConfig.getInstance();
        // The level is looked up per category and action and stored with the event; flush later
        // reports LV0 and LV1 separately.
        LogLevel level = AppInfoProvider.getInstance().getLevel(category, action);
        Event event = new Event(context.getPackageName(), config.getSdkBuild(), category, action, label, value,
                config.getChannelId(), config.getChannelKey(), level, params);
        TaskDispatcher.getInstance().submit(3, factory.createSaveTask(event, false));
    }

    /** A host that did not resolve: probe it with a detect event. */
    public void reportHost(String hostname) {
        if (isEnabled()) {
            TaskDispatcher.getInstance().submit(3, factory.createDetectTask(hostname, AddressType.Domain));
        }
    }

    /** Writes the cached events to the database; with report, then also sends both levels at once. */
    public void flush(boolean report) {
        if (!isEnabled()) {
            return;
        }
        // A save task with no event and the flag true, queued under 3 behind the saves that
        // trackEvent queued there.
        TaskDispatcher.getInstance().submit(3, factory.createSaveTask(null, true));
        if (report) {
            // queued behind the saves (one thread), so the events recorded before are stored when the sends run
            TaskDispatcher.getInstance().submit(3, new Runnable() {
                @Override
                public void run() {
                    // Both levels are queued under 2 from inside the runnable, so they are queued
                    // only once the earlier saves under 3 have run.
                    TaskDispatcher.getInstance().submit(2, factory.createReportTask(LogLevel.LV0, true));
                    TaskDispatcher.getInstance().submit(2, factory.createReportTask(LogLevel.LV1, true));
                }
            });
        }
    }
}
