/*
 * Passes a parent path, a name and an owner to api.validateMobile and reports the JSON reply to a
 * CreateFolderCallback. The reply is kept in result between doExecute and doPost, and its response
 * code is read with optInt.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class CreateFolderTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String parentPath;
    private String name;
    private String owner;
    CreateFolderCallback callback;

    public interface CreateFolderCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public CreateFolderTask(String parentPath, String name, String owner, CreateFolderCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
        this.parentPath = parentPath;
        this.name = name;
        this.owner = owner;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.validateMobile(parentPath, name, owner);
    }

    @Override
    protected void doPost() throws Exception {
        // With no callback the reply is dropped, and doPost does nothing else.
        if (callback == null) return;
        if (result != null) {
            // A reply with no code field reports 0 but still carries the response, which tells it
            // apart from the null case.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
