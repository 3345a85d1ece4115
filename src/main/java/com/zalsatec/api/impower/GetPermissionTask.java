/*
 * Runs one resource-permission lookup from a name and a numeric type. The constructor captures the
 * arguments and a fresh ApiRequestClient, and doExecute stores the JSON from
 * api.listAuthByResource in result. doPost then hands that stored result to the caller's Callback,
 * so doPost must follow doExecute.
 */
package com.zalsatec.api.impower;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetPermissionTask extends AbstractAsyncOperation {
    private int type;
    private String name;

    private JSONObject result;
    private Callback callback;

    private CloudApi api;

    public GetPermissionTask(String name, int type, Callback callback) {
        this.type = type;
        this.name = name;
        this.callback = callback;
        api = new ApiRequestClient();
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.listAuthByResource(name, type);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // optInt yields 0 when the response-code key is absent or not numeric. A callback
                // that sees code 0 must therefore check response for null to tell a missing reply
                // from a reply without a code.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
