/*
 * Passes a path to api.fetchUrl and reports the JSON reply, with the response code read from it,
 * to a FolderCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class FolderTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String path;
    FolderCallback callback;

    public interface FolderCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public FolderTask(String path, FolderCallback callback) {
        api = new ApiRequestClient();
        this.path = path;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The reply is stored whole and not inspected here. A null return leads doPost to report
        // code 0.
        result = api.fetchUrl(path);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            // optInt gives 0 for a missing code, so only the non-null response separates that case
            // from no reply at all.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }
}
