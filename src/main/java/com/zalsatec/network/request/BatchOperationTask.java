/*
 * Calls the API's copyFiles with a list of files, a target entity and a flag, and reports to a
 * three-argument callback. Only code 200 counts as success: the callback then gets the body and a
 * null message. Any other code gets a null body and the reply's "message" text, and a null reply
 * gets code 0 with both left null.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import java.util.List;

import org.json.JSONObject;

public class BatchOperationTask extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    private BatchOperationCallback callback;
    private List<FileEntity> files;
    private FileEntity target;
    /**
     * Passed unchanged as the third argument of copyFiles.
     */
    private boolean flag;

    public interface BatchOperationCallback {
        void onResult(int code, JSONObject result, String message);
    }


    public BatchOperationTask(List<FileEntity> files, FileEntity target,boolean flag, BatchOperationCallback callback) {
        this.files = files;
        this.target = target;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {

        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        this.result = api.copyFiles(files, target, flag);
    }

    @Override
    protected void doPost() throws Exception {

        if (callback == null) return;
        if (result == null) {
            callback.onResult(0, null, null);
        } else {
            // getInt throws a JSONException when the response code key is missing, so such a reply
            // makes doPost throw before the callback is reached.
            int code = result.getInt(RequestParser.responseCodeKey);
            if (code == 200) {
                callback.onResult(code, result, null);
            } else {
                // optString returns an empty string when "message" is absent, so the callback
                // never receives a null message on this branch.
                String message = result.optString("message");
                callback.onResult(code, null, message);
            }
        }
    }





}
