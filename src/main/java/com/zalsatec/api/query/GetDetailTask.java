/*
 * Fetches one item via api.getDeliverySecurityInfo for a path and stores the JSON reply in result
 * during doExecute. In doPost it passes the reply's response code and the object to the Callback,
 * if one was supplied.
 */
package com.zalsatec.api.query;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetDetailTask extends AbstractAsyncOperation {
    private String path;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public GetDetailTask(String path, Callback callback) {
        this.path = path;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.getDeliverySecurityInfo(path);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // A null result maps to code 0 with no response object, which the caller must tell
                // apart from a reply whose code is 0.
                callback.onResult(0, null);
            }
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
