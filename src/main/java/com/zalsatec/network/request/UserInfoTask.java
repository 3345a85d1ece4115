/*
 * Calls api.getUserInfo with no arguments and passes the JSON reply, with its response code, to a
 * UserInfoCallback through doPost.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class UserInfoTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    UserInfoCallback callback;

    public interface UserInfoCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public UserInfoTask(UserInfoCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // No input is taken, so every UserInfoTask sends the same request.
        result = api.getUserInfo();
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        // optInt yields 0 for a missing code key.
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // Code 0 with a null response marks that doExecute stored no reply.
            callback.onResult(0, null);
        }
    }
}
