/*
 * Wraps one getExtractStatus call as an async operation. doExecute keeps the server's JSON in
 * result, and doPost passes it to the callback with the status taken from its response code field.
 */
package com.zalsatec.api.request.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

/**
 * Reads one page of a package listing, or the progress of an extraction, from a URL the server gave.
 */
public class ExtractStatusRequest extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    private String url;
    /**
     * Passed unchanged to getExtractStatus to choose which page is read.
     */
    private int offset;
    private ExtractStatusCallback callback;

    public interface ExtractStatusCallback {
        void onResult(int status, JSONObject info);
    }

    public ExtractStatusRequest(String url, int offset, ExtractStatusCallback callback) {
        this.url = url;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.getExtractStatus(url, offset);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            // A null result gives status 0 with null info. optInt also yields 0 when the code
            // field is missing, so the two cases look the same.
            callback.onResult(result != null ? result.optInt(RequestParser.responseCodeKey) : 0, result);
        }
    }
}
