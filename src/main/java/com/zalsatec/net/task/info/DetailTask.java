/*
 * Sends removeFromFavorites for one int id and reports the JSON response to an optional callback.
 * doExecute stores the response in result and doPost reads it. The callback gets the
 * responseCodeKey value as the code, or code 0 with a null object when no response came back.
 */
package com.zalsatec.net.task.info;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class DetailTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    
    private int id;
    
    private DetailCallback callback;
    
    public interface DetailCallback {
        void onResult(int code, JSONObject result);
    }
    
    public DetailTask(int id, DetailCallback callback) {
        api = new ApiRequestClient();
        this.id = id;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
    
    @Override
    protected void doExecute() throws Exception {
        // The id is passed unchanged; nothing here checks its range.
        result = api.removeFromFavorites(id);
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // optInt yields 0 when the code key is missing, so a response without it looks
                // like the no-response case by code alone.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }
}
