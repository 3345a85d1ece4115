/*
 * Wraps one argument-free session request in an AbstractAsyncOperation with USER priority. The
 * reply is kept in result from doExecute until doPost reports it.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

/**
 * Runs api.getSession() and hands the raw response to the callback.
 */
public class RootListTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    /**
     * Package-private and may be null, in which case doPost returns without doing anything.
     */
    RootListCallback callback;

    public interface RootListCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public RootListTask(RootListCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.getSession();
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            // The response code comes from optInt, so a reply lacking it shows as 0 yet keeps its
            // body.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }
}
