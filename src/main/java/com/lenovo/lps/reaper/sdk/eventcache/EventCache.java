/*
 * Buffers events in memory as a process-wide singleton, stamping each added event with device
 * extras gathered once at construction, and writes the buffer to an EventStore in one transaction.
 * Its checks compare the buffer size, the stored row count and the last upload time against values
 * from ReaperConfig. setDbManager must be called before flushEvents or shouldFlush, which use the
 * store, and every public method locks on the instance.
 */
package com.lenovo.lps.reaper.sdk.eventcache;

import android.text.TextUtils;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.LogLevel;
import com.lenovo.lps.reaper.sdk.util.VersionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class EventCache {
    private static EventCache INSTANCE = new EventCache();

    private ReaperConfig config;
    private List events;
    private HashMap extras;

    private EventStore dbManager;

    /**
     * An attribute map is created when the event has none, so the extras always have somewhere to
     * go.
     */
    private void attachExtras(Event event) {
        ParamMap eventExtras = event.getAttributes();

        if (eventExtras == null) {
            eventExtras = new ParamMap();
            event.setAttributes(eventExtras);
        }

        eventExtras.putAll(extras);
    }

    private boolean isEmpty() {
        return events.size() == 0;
    }

    /**
     * Extras are gathered once, empty values are skipped, and the two identity values are added
     * only while VersionInfo.isEnabled() is true.
     */
    private void initExtras() {
        String macAddress = ReaperConfig.getInstance().getMacAddress();

        if (!TextUtils.isEmpty(macAddress)) {
            extras.put("", macAddress);
        }

        if (VersionInfo.isEnabled()) {
            String imei = ReaperConfig.getInstance().getImei2();

            if (!TextUtils.isEmpty(imei)) {
                extras.put("Imsi2_sdk", imei);
            }

            if (!TextUtils.isEmpty(ReaperConfig.getInstance().getIccid())) {
                extras.put("Imei1_sdk", ReaperConfig.getInstance().getIccid());
            }
        }
    }

    public static EventCache getInstance() {
        return INSTANCE;
    }

    private EventCache() {
        events = new ArrayList();
        extras = new HashMap();
        config = ReaperConfig.getInstance();
        initExtras();
    }

    public synchronized void setDbManager(EventStore dbManager) {
        this.dbManager = dbManager;
    }

    public synchronized void addEvent(Event event) {
        events.add(event);
        attachExtras(event);
    }

    public synchronized boolean isFull() {
        // Full once the buffer holds at least the count config.getSimState() returns, e.g. 20
        // buffered events against a limit of 20.
        return config.getSimState() <= events.size();
    }

    public synchronized boolean isLevelZero(Event event) {
        return event.getPriority().ordinal() == LogLevel.LV0.ordinal();
    }

    public synchronized boolean flushEvents() {
        if (isEmpty()) {
            GatedLog.debugIfEnabled("EventCache", "event has been flushed!");
            return false;
        }

        // The whole buffer goes in one transaction and is cleared only afterwards, so an exception
        // from the insert leaves it intact.
        dbManager.getEventDao().insertInTx(events);
        events.clear();

        return true;
    }

    public synchronized boolean shouldFlush() {
        // Compares the rows already stored, not the in-memory buffer, against getSimCount.
        return dbManager.countEvents() >= ReaperConfig.getInstance().getSimCount();
    }

    public synchronized void clearEvents() {
        events.clear();
    }

    public synchronized boolean isFlushTimeout() {
        // True when the last upload is at least the flush time old: with a flush time of 60000 and
        // now at 1000000, a last upload at or before 940000 qualifies.
        return ReaperConfig.getInstance().getLastUploadTime() <= (System.currentTimeMillis() - ReaperConfig
                .getInstance().getFlushTime());
    }

    public synchronized void resetFlushTime() {
        ReaperConfig.getInstance().saveFlushTime();
    }
}
