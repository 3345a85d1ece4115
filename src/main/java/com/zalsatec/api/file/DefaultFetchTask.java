/*
 * Requests CloudApi.getRecentList with no arguments as an asynchronous operation and reports the
 * JSON reply through an optional callback. doPost reads the result that doExecute stored; if the
 * callback is null the reply is simply dropped.
 */
package com.zalsatec.api.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public final class DefaultFetchTask extends AbstractAsyncOperation {
    public interface DefaultCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private DefaultCallback callback;
    private JSONObject result;

    public DefaultFetchTask(DefaultCallback callback) {
        this.client = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        result = client.getRecentList();
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // The code comes from the reply's response-code key, and optInt gives 0 if that
                // key is missing.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
