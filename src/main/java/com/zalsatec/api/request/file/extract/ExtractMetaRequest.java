/*
 * Runs getExtractMeta for one file at user priority. The JSON answer is kept in a field between
 * the execute step and the post step.
 */
package com.zalsatec.api.request.file.extract;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

/**
 * Opens a package file for browsing; the answer carries meta_url, the first listing URL.
 */
public class ExtractMetaRequest extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    private FileEntity file;
    private ExtractMetaCallback callback;

    public interface ExtractMetaCallback {
        void onResult(int status, JSONObject info);
    }

    public ExtractMetaRequest(FileEntity file, ExtractMetaCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // An exception from the client leaves the method before result is assigned, so result
        // stays null.
        result = api.getExtractMeta(file);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            // The callback is optional. The status is the response code field, or 0 when there is
            // no answer, so a 0 cannot be told apart from a missing code.
            callback.onResult(result != null ? result.optInt(RequestParser.responseCodeKey) : 0, result);
        }
    }
}
