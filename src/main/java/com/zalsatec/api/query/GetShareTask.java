/*
 * Keeps the LinkInfo and ApiCallback from construction, and stores the JSON from updateDelivery in
 * result during doExecute. doPost reads that field back, so reporting is correct only after
 * doExecute has finished.
 */
package com.zalsatec.api.query;

import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.ApiCallback;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

/**
 * Background task that updates an existing link from a LinkInfo via api.updateDelivery and reports it through
 * ApiCallback.onResponse.
 */
public class GetShareTask extends AbstractAsyncOperation {
    /**
     * This is the same LinkInfo object the caller passed. updateDelivery receives its state at
     * doExecute time, not at construction.
     */
    private LinkInfo file;
    ApiCallback callback;

    private JSONObject result;
    private CloudApi api = new ApiRequestClient();
    public GetShareTask(LinkInfo info, ApiCallback callback) {
        this.file = info;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.updateDelivery(file);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // Code 0 here comes from a reply with no numeric response-code field. The else
                // branch also reports 0, but with a null object.
                callback.onResponse(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResponse(0, null);
            }
        }
    }
}
