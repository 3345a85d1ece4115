/*
 * Passes a parent path and a name to api.notifyQrcodeScan and delivers the JSON reply, with the
 * response code taken from it, to a DeleteCallback through doPost.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class DeleteTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String parentPath;
    private String name;
    DeleteCallback callback;

    public interface DeleteCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public DeleteTask(String parentPath, String name, DeleteCallback callback) {
        api = new ApiRequestClient();
        this.parentPath = parentPath;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The whole reply is kept as is and no field of it is checked here, so only the caller
        // judges success or failure, from the code.
        result = api.notifyQrcodeScan(parentPath, name);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // Code 0 with a null response signals that no reply was stored.
            callback.onResult(0, null);
        }
    }
}
