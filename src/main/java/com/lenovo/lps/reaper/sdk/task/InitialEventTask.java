/*
 * Builds the "__INITIAL__" event, which records sync times and device readings, and hands it to
 * the inherited EventSaveTask run for caching and sending. setContext must be called before run,
 * since the context feeds both the sync-record lookup and the package name.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.model.SyncRecord;
import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.event.ParamMap;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.device.DeviceInfo;
import com.lenovo.lps.reaper.sdk.device.SyncInfoProvider;
import com.lenovo.lps.reaper.sdk.util.LogLevel;

public final class InitialEventTask extends EventSaveTask {

    /**
     * This field is static, so the DeviceInfo created on first use is reused by every later
     * instance.
     */
    private static DeviceInfo deviceInfo;
    private Context context;

    public InitialEventTask() {
        this(false);
    }

    public InitialEventTask(boolean force) {
        super(force);
    }

    @Override
    protected Event createEvent() {
        SyncRecord syncRecord = SyncInfoProvider.getInstance().getSyncRecord(context);
        long syncTime = 0L;
        long generateTime = 0L;
        if (syncRecord != null) {
            // Non-positive times are stored as 0, the same as when no record exists.
            syncTime = syncRecord.getSyncTime() > 0L ? syncRecord.getSyncTime() : 0L;
            generateTime = syncRecord.getUploadTime() > 0L ? syncRecord.getUploadTime() : 0L;
        }
        LogLevel level = AppInfoProvider.getInstance().getLevel("__INITIAL__", "initial");
        // Any non-null level other than LV0 is forced to LV0, while a null level from
        // AppInfoProvider stays null.
        if (level != null && level.ordinal() != LogLevel.LV0.ordinal()) {
            level = LogLevel.LV0;
        }
        ReaperConfig config = ReaperConfig.getInstance();
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        ParamMap initialParamMap = new ParamMap();
        initialParamMap.put("cm", deviceInfo.getMobileCountry());
        initialParamMap.put("cc", String.valueOf(deviceInfo.getCellCount()));
        initialParamMap.put("maf", deviceInfo.getMobileAreaFlag());
        initialParamMap.put("mif", deviceInfo.getMobileInfoFlag());
        initialParamMap.put("tm", deviceInfo.getTimeZone());
        initialParamMap.put("rt", String.valueOf(deviceInfo.getRadioType()));
        initialParamMap.put("ss", String.valueOf(deviceInfo.getSensorState()));
        initialParamMap.put("sss", String.valueOf(deviceInfo.getSimSensorState()));
        // The sync time goes in as a string argument and the upload time as the numeric value,
        // unlike the detect events' fixed 1.0.
        return new Event(context.getPackageName(), config.getSdkBuild(), "__INITIAL__",
                "initial", String.valueOf(syncTime), generateTime, config.getChannelId(),
                config.getChannelKey(), level, initialParamMap);
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
