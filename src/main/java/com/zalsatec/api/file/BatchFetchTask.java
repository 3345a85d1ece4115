/*
 * Sends the stored ids to CloudApi.deleteRecent as an asynchronous operation and passes the JSON
 * reply to an optional callback. doExecute saves the reply in result and doPost reads it, so
 * doPost depends on doExecute having run.
 */
package com.zalsatec.api.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public final class BatchFetchTask extends AbstractAsyncOperation {
    public interface ArrayCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private ArrayCallback callback;
    private JSONObject result;
    private long[] ids;

    public BatchFetchTask(long[] ids, ArrayCallback callback) {
        this.client = new ApiRequestClient();
        this.ids = ids;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        result = client.deleteRecent(ids);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // optInt returns 0 when the code key is missing, so such a reply reports code 0
                // just like a null one.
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
