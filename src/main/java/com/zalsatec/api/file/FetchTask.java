/*
 * Calls CloudApi.getRecentSubList with the given fileId, page and pageSize as an asynchronous
 * operation and hands the JSON reply to an optional callback. The constructor stores the values
 * untouched and doExecute reads them once; doPost then reports whatever reply doExecute stored, or
 * code 0 with null.
 */
package com.zalsatec.api.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public final class FetchTask extends AbstractAsyncOperation {
    public interface FetchCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private FetchCallback callback;
    private JSONObject result;
    private long fileId;
    private int page;
    private int pageSize;

    public FetchTask(long fileId, int page, int pageSize, FetchCallback callback) {
        this.client = new ApiRequestClient();
        this.fileId = fileId;
        this.page = page;
        this.pageSize = pageSize;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        // page and pageSize are sent as given, with no range check, so their starting value and
        // limits are whatever getRecentSubList expects.
        result = client.getRecentSubList(fileId, page, pageSize);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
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
