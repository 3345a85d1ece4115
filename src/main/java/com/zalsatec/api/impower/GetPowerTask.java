/*
 * Wraps a single api.batchDeleteAuth call for one user id as a USER-priority operation. The
 * returned JSON is kept in result between doExecute and doPost, and doPost relays it to the
 * optional Callback together with the response code read from it.
 */
package com.zalsatec.api.impower;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetPowerTask extends AbstractAsyncOperation {
    private int userId;

    private JSONObject result;
    private Callback callback;

    private CloudApi api;

    public GetPowerTask(int userId, Callback callback) {
        this.userId = userId;
        this.callback = callback;

        api = new ApiRequestClient();
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.batchDeleteAuth(userId);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // A null result, because the API call returned null or doExecute never assigned
                // it, reaches the callback as code 0 with a null response.
                callback.onResult(0, null);
            }
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
