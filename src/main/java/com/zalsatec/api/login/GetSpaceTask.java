/*
 * Passes a path and an integer type to api.sendEmail on execution and reports the JSON reply
 * through the nested Callback afterward. The api client is created with the object, and result is
 * the only state carried from doExecute to doPost.
 */
package com.zalsatec.api.login;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetSpaceTask extends AbstractAsyncOperation {
    private String path;
    private int type;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public GetSpaceTask(String path, int type, Callback callback) {
        this.path = path;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.sendEmail(path, type);
    }

    @Override
    protected void doPost() throws Exception {
        // Returning early skips all reporting. A task built with a null callback still makes the
        // request in doExecute, but its reply is dropped.
        if (callback == null) {
            return;
        }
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
