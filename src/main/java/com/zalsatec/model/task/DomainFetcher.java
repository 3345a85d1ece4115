/*
 * Fetches the server protocol and domain through an async account-info request and stores them in
 * ServerConfig. If a reply has no data, it retries every 3 seconds until a reply carries data.
 */
package com.zalsatec.model.task;

import android.os.Handler;

import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.AccountInfoTask;
import com.zalsatec.util.ServerConfig;

import org.json.JSONObject;

/**
 * 域名配置任务
 */
public class DomainFetcher implements Runnable {

    private boolean fetched = false;

    /**
     * Handler() binds to the looper of the thread that builds the fetcher, so retries run on that
     * thread.
     */
    Handler handler = new Handler();

    @Override
    public void run() {
        AsyncOperationEngine.execute(new AccountInfoTask(new AccountInfoTask.AccountInfoCallback() {
            @Override
            public void onResult(int statusCode, JSONObject data) {
                if (data != null) {
                    String domain = data.optString("domain");
                    String protocol = data.optString("protocol");
                    ServerConfig.getInstance().setServer(protocol, domain);
                    fetched = true;
                    handler.removeCallbacks(DomainFetcher.this);
                }
                // Once fetched is true, no retry is posted again, even if a later run gets null
                // data.
                if (!fetched) {
                    handler.postDelayed(DomainFetcher.this, 3 * 1000);
                }
            }
        }));
    }
}
