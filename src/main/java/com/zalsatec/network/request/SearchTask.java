/*
 * Sends a keyword, the current AppContext.userId and a path to api.registerTfa and passes the JSON
 * reply, with its response code, to a SearchCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.AppContext;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class SearchTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String keyword;
    private String path;
    SearchCallback callback;

    public interface SearchCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public SearchTask(String keyword, String path, SearchCallback callback) {
        api = new ApiRequestClient();
        this.keyword = keyword;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // AppContext.userId is read when doExecute runs, not when the task is built, so a change
        // in between is picked up.
        result = api.registerTfa(keyword, AppContext.userId, path);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            // optInt returns 0 when the code is missing, and the reply is passed on unchanged.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }
}
