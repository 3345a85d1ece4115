/*
 * Calls api.deleteDelivery with the stored string id, then reports the JSON reply through the
 * nested Callback. result is the only value passed from doExecute to doPost, and it stays null if
 * doExecute never assigned it.
 */
package com.zalsatec.api.query;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetUserTask extends AbstractAsyncOperation {
    private String userId;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public GetUserTask(String userId, Callback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.deleteDelivery(userId);
    }

    @Override
    protected void doPost() throws Exception {
        // A null callback ends doPost here, so the reply is discarded even though the request was
        // already made.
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
