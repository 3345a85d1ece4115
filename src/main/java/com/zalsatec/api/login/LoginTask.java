/*
 * Calls api.checkCaptcha with the stored username, password and mode integer, then reports the
 * JSON reply through the nested Callback. doExecute fills result and doPost only reads it, so the
 * two must run in that order.
 */
package com.zalsatec.api.login;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class LoginTask extends AbstractAsyncOperation {
    private String username;
    private String password;
    private int mode;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public LoginTask(String username, String password, int mode, Callback callback) {
        this.username = username;
        this.password = password;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.checkCaptcha(username, password, mode);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        // A null result gives the callback code 0 and no object. optInt also gives 0 for a reply
        // with no response-code field, so callers should test response for null first.
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
