/*
 * doWork refreshes the strategy through fetch when AppInfoProvider reports it stale, then always
 * fetches the app parameters. The running flag keeps two runs of one instance from overlapping.
 * Both requests carry the same token, channel and version parameters.
 */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;
import com.lenovo.lps.reaper.sdk.http.HttpResponse2;
import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Refreshes the app's strategy from the config server (config2) when the stored one is stale, and
 * fetches the app parameters (appparams). One shared instance; a run while another runs is skipped.
 */
final class IdleTask extends BaseTask {
    private final AtomicBoolean running = new AtomicBoolean();

    static String fetch(String url) throws Exception {
        ReaperConfig config = ReaperConfig.getInstance();
        HttpResponse2 response = HttpExecutor.execute(new HttpRequestBuilder().setMethod(1)
                .setSecure(AppInfoProvider.getInstance().isSecure()).setTimeout(AppInfoProvider.getInstance().getTimeout())
                .setUrl(new URL(url)).addParam("token", String.valueOf(config.getSdkBuild()))
                .addParam("channel", String.valueOf(config.getSdkVersion()))
                .addParam("version", String.valueOf(config.getAppVersionCode())).build());
        if (response.getStatusCode() != 200) {
            // A non-200 status becomes an IOException, so doWork's catch handles it like a network
            // failure.
            throw new java.io.IOException(url + " answered " + response.getStatusCode());
        }
        return response.getBody();
    }

    @Override
    protected void doWork() {
        // A second caller on this instance returns at once instead of waiting.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            if (AppInfoProvider.getInstance().needsUpdate()) {
                // A failed fetch throws past the appparams request as well. A body that update
                // rejects only returns false, so the appparams fetch still runs.
                AppInfoProvider.getInstance().update(fetch(ReaperConfig.getInstance().getConfigUrl()));
            }
            AppInfoProvider.getInstance().setAppParams(fetch(ReaperConfig.getInstance().getAppParamsUrl()));
        } catch (Exception e) {
            GatedLog.errorWithCause("IdleTask", "config update failed", e);
        } finally {
            // Cleared in finally, so an exception cannot leave the task blocked for good.
            running.set(false);
        }
    }
}
