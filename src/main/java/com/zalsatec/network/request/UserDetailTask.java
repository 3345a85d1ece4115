/*
 * Calls the API's unregisterTfa with the stored id and the user id held in AppContext, and reports
 * the response code and JSON reply to a callback. doExecute stores the reply in a field for
 * doPost. A null reply reaches the callback as code 0.
 */
package com.zalsatec.network.request;

import com.zalsatec.AppContext;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class UserDetailTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    UserDetailCallback callback;

    private String id;


    public interface UserDetailCallback{
        void onResult(int code, JSONObject result);
    }


    public UserDetailTask(String id, UserDetailCallback callback){
        this.id = id;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // AppContext.userId is read when doExecute runs, not when the task is built, so a change
        // made in between is used.
        result = api.unregisterTfa(this.id,  AppContext.userId);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {
            // optInt gives 0 when the code key is missing, and the body is still passed.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            callback.onResult(0, null);
        }
    }
}
