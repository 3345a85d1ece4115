/*
 * Sends a list of files, a target file entity and two boolean options to api.moveFiles and reports
 * the outcome to a BatchQueryCallback. doExecute stores the JSON reply. doPost splits it into
 * success, which carries the whole reply, or failure, which carries only the server's message.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import java.util.List;

import org.json.JSONObject;

public class BatchQueryTask extends AbstractAsyncOperation {
    private JSONObject result;
    private ApiRequestClient api;
    private List<FileEntity> files;
    private FileEntity file;
    private boolean flag;
    private boolean recursive = false;
    private BatchQueryCallback callback;

    public interface BatchQueryCallback {
        void onResult(int responseCode, JSONObject response, String message);
    }

    public BatchQueryTask(List<FileEntity> files, FileEntity file, boolean flag, boolean recursive, BatchQueryCallback callback) {
        api = new ApiRequestClient();
        this.files = files;
        this.file = file;
        this.flag = flag;
        this.callback = callback;
        this.recursive = recursive;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.moveFiles(files, file, flag, recursive);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result == null) {
            callback.onResult(0, null, null);
        } else {
            // getInt, unlike the optInt used by the other tasks, throws a JSONException when the
            // code key is missing, so such a reply makes doPost throw instead of calling back.
            int responseCode = result.getInt(RequestParser.responseCodeKey);
            if (responseCode == 200) {
                callback.onResult(responseCode, result, null);
            } else if (result != null) {
                // On a non-200 code the reply itself is withheld. optString returns a default
                // rather than throwing when there is no message field.
                String message = result.optString("message");
                callback.onResult(responseCode, null, message);
            }
        }
    }
}
