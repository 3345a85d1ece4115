/*
 * Queries api.getDeliveryStatus for one integer id and relays the JSON answer. doExecute assigns
 * result, and doPost reads it and calls the Callback with the response code and the object when a
 * callback exists.
 */
package com.zalsatec.api.query;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetInfoTask extends AbstractAsyncOperation {
    private int id;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public GetInfoTask(int id, Callback callback) {
        this.id = id;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.getDeliveryStatus(id);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // The code comes from optInt, so 0 appears both for a missing code key and,
                // through the else branch, for a null result.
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
