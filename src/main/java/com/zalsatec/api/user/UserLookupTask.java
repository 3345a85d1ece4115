/*
 * Sends userName to CloudApi.getPlainUrl as an asynchronous operation and passes the JSON reply,
 * with its response code, to an optional callback.
 */
package com.zalsatec.api.user;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class UserLookupTask extends AbstractAsyncOperation {
    public interface UserCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private String userName;
    private JSONObject result;
    private UserCallback callback;

    public UserLookupTask(String userName, UserCallback callback) {
        this.userName = userName;
        this.callback = callback;
        client = new ApiRequestClient();
    }

    @Override
    protected void doExecute() throws Exception {
        // The constructor does not validate userName, so a null or empty value reaches getPlainUrl
        // unchanged.
        result = client.getPlainUrl(userName);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // Code 0 with a null response means no reply was stored, either because
                // getPlainUrl returned null or because result was never set.
                callback.onResult(0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
