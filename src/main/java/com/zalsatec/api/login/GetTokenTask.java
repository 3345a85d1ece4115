/*
 * Sends one code string to api.verifyTfaSms and forwards the outcome. doExecute keeps the JSON
 * reply in result, and doPost passes its response code and the object itself to the optional
 * Callback.
 */
package com.zalsatec.api.login;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetTokenTask extends AbstractAsyncOperation {
    private String authCode;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public GetTokenTask(String authCode, Callback callback) {
        this.authCode = authCode;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.verifyTfaSms(authCode);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        if (result != null) {
            // A reply that lacks the response-code key still arrives as a non-null object, but
            // with code 0, because optInt falls back to 0.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
