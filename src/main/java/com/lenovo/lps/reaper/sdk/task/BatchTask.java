/*
 * Runs the didsync exchange inside the inherited run gate. It sends the identifiers from
 * ReaperConfig, keeps the server's did when it differs, and stores the sync times through
 * SyncInfoProvider. A non-200 answer returns before anything is saved, and exceptions are logged
 * rather than thrown.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.device.SyncInfoProvider;
import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;
import com.lenovo.lps.reaper.sdk.http.HttpResponse2;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.GatedLog;

import org.json.JSONObject;

import java.net.URL;

/**
 * Syncs the device id (didsync): sends the ids the device has, saves the id that the server
 * assigns, and records the sync times for the initial event.
 */
final class BatchTask extends BaseTask {

    @Override
    protected void doWork() {
        ReaperConfig config = ReaperConfig.getInstance();
        try {
            String assigned = config.getAssignedDeviceId();
            // String.valueOf turns a null IMEI or model into the text "null", while a missing
            // assigned id is sent as an empty string.
            HttpResponse2 response = HttpExecutor.execute(new HttpRequestBuilder().setMethod(1)
                    .setSecure(AppInfoProvider.getInstance().isSecure()).setTimeout(AppInfoProvider.getInstance().getTimeout())
                    .setUrl(new URL(config.getDidSyncUrl())).addParam("token", String.valueOf(config.getSdkBuild()))
                    .addParam("imei", String.valueOf(config.getPrimaryImei()))
                    .addParam("imei2", String.valueOf(config.getSecondaryImei()))
                    .addParam("did", assigned == null ? "" : assigned)
                    .addParam("model", String.valueOf(config.getModel())).build());
            if (response.getStatusCode() != 200) {
                GatedLog.warnIfEnabled("BatchTask", "didsync answered " + response.getStatusCode());
                return;
            }
            JSONObject answer = new JSONObject(response.getBody());
            String did = answer.optString("did");
            // An empty or missing did keeps the current id, and an unchanged one is not written
            // again.
            if (did.length() > 0 && !did.equals(assigned)) {
                config.saveAssignedDeviceId(did);
            }
            // The first time is the device clock. The second is the answer's time field, or 0 when
            // the answer has none.
            SyncInfoProvider.getInstance().save(config.getContext(), System.currentTimeMillis(), answer.optLong("time"));
        } catch (Exception e) {
            GatedLog.errorWithCause("BatchTask", "didsync failed", e);
        }
    }
}
