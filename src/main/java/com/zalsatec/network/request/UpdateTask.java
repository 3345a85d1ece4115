/*
 * Passes a recursive flag, a path and a FileEntity to api.rename and reports the JSON reply, with
 * its response code, to an UpdateCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class UpdateTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private boolean recursive;
    private String path;
    private FileEntity file;
    UpdateCallback callback;

    public interface UpdateCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public UpdateTask(boolean recursive, String path, FileEntity file, UpdateCallback callback) {
        api = new ApiRequestClient();
        this.recursive = recursive;
        this.path = path;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // Arguments go in constructor order and nothing is checked, so a null path or file reaches
        // the API unchanged.
        result = api.rename(recursive, path, file);
    }

    @Override
    protected void doPost() throws Exception {
        // Without a callback the reply is discarded.
        if (callback == null) return;
        if (result != null) {
            // A reply without a code field reports 0 but keeps the response, unlike the null case.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }
}
