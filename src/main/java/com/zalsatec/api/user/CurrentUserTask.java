/*
 * Calls CloudApi.getUnreadMsgs as an asynchronous operation and returns the JSON reply to an
 * optional callback together with the reply's response code. doExecute stores the reply, and
 * doPost turns it into a code and response pair, using code 0 with a null response when nothing
 * was stored.
 */
package com.zalsatec.api.user;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class CurrentUserTask extends AbstractAsyncOperation {
    public interface CurrentCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private JSONObject result;
    private CurrentCallback callback;

    public CurrentUserTask(CurrentCallback callback) {
        this.callback = callback;
        client = new ApiRequestClient();
    }

    @Override
    protected void doExecute() throws Exception {
        result = client.getUnreadMsgs();
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // optInt also gives 0 for a reply lacking the code key, so code 0 alone does not
                // tell that case from a null reply.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
