/*
 * Passes a type, an id array, a path and a name to CloudApi.createRecent as an asynchronous
 * operation and forwards the JSON reply to an optional callback. The reply is kept in result
 * between doExecute and doPost, and that field is the only state the two steps share.
 */
package com.zalsatec.api.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public final class BatchQueryTask extends AbstractAsyncOperation {
    public interface BatchCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private BatchCallback callback;
    private int type;
    private long[] ids;
    private String path;
    private String name;
    private JSONObject result;

    public BatchQueryTask(int type, long[] ids, String path, String name, BatchCallback callback) {
        this.client = new ApiRequestClient();
        this.type = type;
        this.ids = ids;
        this.path = path;
        this.name = name;
        this.callback = callback;
    }
    @Override
    protected void doExecute() throws Exception {
        // All four arguments go through unchanged; the constructor does no checks, so null ids,
        // path or name reach createRecent as given.
        result = client.createRecent(type, ids, path, name);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // Reached when createRecent returned null or result was never set.
                callback.onResult(0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
