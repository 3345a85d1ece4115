/*
 * Background request for a file's link policy. doExecute stores the client's JSON answer in
 * result, and doPost then reads it to give the callback a status code along with the whole object.
 */
package com.zalsatec.net.request.api;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

/**
 * Asks which link rules apply to a file, by node id or by path, before a link of the given type
 * is made, and hands the answer to the callback.
 */
public class JsonRequest extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    private int linkType;
    /**
     * Stays -1 when the path constructor is used, while path stays null with the id constructor,
     * so the client gets one key and the other left unset.
     */
    private int fileId = -1;
    private String path;
    private DetailCallback callback;

    public interface DetailCallback {
        void onResponse(int statusCode, JSONObject response);
    }

    public JsonRequest(int linkType, int fileId, DetailCallback callback) {
        this.linkType = linkType;
        this.fileId = fileId;
        this.callback = callback;
    }

    public JsonRequest(int linkType, String path, DetailCallback callback) {
        this.linkType = linkType;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.getLinkPolicy(linkType, fileId, path);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            // A null answer gives code 0. optInt also gives 0 when the code key is missing or is
            // not a number, so 0 covers every case without a usable code.
            callback.onResponse(result != null ? result.optInt(RequestParser.responseCodeKey) : 0, result);
        }
    }
}
