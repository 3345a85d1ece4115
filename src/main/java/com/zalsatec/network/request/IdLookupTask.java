/*
 * Sends an int id to api.markNoticeViewed and passes the JSON reply, with its response code, to an
 * IdLookupCallback from doPost.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class IdLookupTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    /**
     * Passed to the API unchanged. No range is checked, so an id of 0 or a negative id is sent as
     * is.
     */
    private int id;
    IdLookupCallback callback;

    public interface IdLookupCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public IdLookupTask(int id, IdLookupCallback callback) {
        api = new ApiRequestClient();
        this.id = id;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.markNoticeViewed(id);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // Code 0 with no response means doExecute stored no reply.
            callback.onResult(0, null);
        }
    }
}
