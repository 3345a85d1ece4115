/*
 * Fetches account data through a CloudApi client and hands the JSON reply to a callback. doExecute
 * stores the reply in info. doPost reads that field, so it must run after doExecute, and passes
 * the callback the reply's response code together with the reply.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchAccountTask extends AbstractAsyncOperation {
    /**
     * May be null, in which case doPost reports nothing at all.
     */
    InfoCallback callback;
    private JSONObject info;
    private CloudApi api = new ApiRequestClient();

    public FetchAccountTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getAccountFuns();
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onResult(info.optInt(RequestParser.responseCodeKey), info);
        } else {
            callback.onResult(0, null);
        }
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    public interface InfoCallback {
        public void onResult(int code, JSONObject info);
    }

}
