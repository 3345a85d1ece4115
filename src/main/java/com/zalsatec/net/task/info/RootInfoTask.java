/*
 * Fetches the favorite group list through getFavoriteGroups, which takes no arguments, and reports
 * the JSON response to an optional callback. doExecute stores the response in result for doPost.
 * doPost passes the callback the responseCodeKey value as the code, or code 0 with a null object
 * when there was no response.
 */
package com.zalsatec.net.task.info;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class RootInfoTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    
    private RootInfoCallback callback;
    
    public interface RootInfoCallback {
        void onResult(int code, JSONObject result);
    }
    
    public RootInfoTask(RootInfoCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
    
    @Override
    protected void doExecute() throws Exception {
        result = api.getFavoriteGroups();
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // optInt returns 0 when the code key is missing or not numeric.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // With no response, the callback gets code 0 and a null object.
                callback.onResult(0, null);
            }
        }
    }
}
