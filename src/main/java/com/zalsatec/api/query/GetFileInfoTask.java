/*
 * The constructor stores the LinkInfo and the callback, doExecute keeps the JSON from
 * createDeliveryEx in result, and doPost turns that into a code plus the object. Unlike the tasks
 * with a nested Callback, this one uses the shared ApiCallback type as its listener.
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
 * Background task that creates the link described by a LinkInfo through api.createDeliveryEx and reports it
 * through the shared ApiCallback.onResponse.
 */
public class GetFileInfoTask extends AbstractAsyncOperation {
    /**
     * The LinkInfo is held by reference and read only when doExecute runs, so changes made to it
     * before then are included in the request.
     */
    private LinkInfo file;
    ApiCallback callback;

    private JSONObject result;
    private CloudApi api = new ApiRequestClient();
    public GetFileInfoTask(LinkInfo info, ApiCallback callback) {
        this.file = info;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.createDeliveryEx(file);
    }

    @Override
    protected void doPost() throws Exception {
        // With no callback, the request still happens but nothing is reported. A null result is
        // reported as code 0 with a null object.
        if (callback != null) {
            if (result != null) {
                callback.onResponse(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResponse(0, null);
            }
        }
    }
}
