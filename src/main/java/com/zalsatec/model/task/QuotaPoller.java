/*
 * Requests the user's storage quota, used space and preview support every five minutes through
 * RootListTask and saves them in AppPreferences under AppContext.userId. run queues the request
 * with this object as its callback, and onResult saves the values and schedules the next run,
 * forming the loop.
 */
package com.zalsatec.model.task;

import android.os.Handler;

import com.zalsatec.AppContext;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.RootListTask;
import com.zalsatec.util.helper.AppPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 空间获取轮询任务
 *
 */
public class QuotaPoller implements RootListTask.RootListCallback, Runnable {

    /**
     * 300000 ms; not final, so a changed value applies to the next scheduled run.
     */
    static long POLL_INTERVAL = 5 * 60 * 1000;

    @Override
    public void onResult(int statusCode, JSONObject data) {
        if (statusCode == 200 && data != null) {
            long all = data.optLong("quota", 0);
            long used = data.optLong("used", 0);
            boolean previewSupport = data.optBoolean("preview_support", false);
            storage.setSpaceAll(AppContext.userId, all);
            storage.setSpaceUsed(AppContext.userId, used);
            storage.setPreviewSupport(AppContext.userId, previewSupport);
        }
        // Called for every outcome, so a failed or empty reply is retried after the same interval.
        scheduleNext();
    }

    private AtomicBoolean stopped = new AtomicBoolean(false);

    Handler handler = new Handler();

    private AppPreferences storage = AppPreferences.getInstance();

    @Override
    public void run() {
        if (stopped.get()) {
            return;
        }
        AsyncOperationEngine.execute(new RootListTask(this));
    }

    public void start() {
        stopped.set(false);
        run();
    }

    public void scheduleNext() {
        if (stopped.get()) {
            return;
        }
        handler.postDelayed(this, POLL_INTERVAL);
    }

    public void stop() {
        stopped.set(true);
        // A request already in flight still reaches onResult, but scheduleNext then sees stopped
        // and posts nothing.
        handler.removeCallbacks(this);
    }

}
