/*
 * Calls api.regInit with no arguments and delivers the JSON reply, with its response code, to a
 * QuotaCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class QuotaTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    QuotaCallback callback;

    public interface QuotaCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public QuotaTask(QuotaCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // Takes no input, so any two QuotaTasks send the same request.
        result = api.regInit();
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            // optInt reads the code without throwing. A reply without a code reports 0 but still
            // passes the response.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // A null reply gives code 0 and null.
            callback.onResult(0, null);
        }
    }
}
