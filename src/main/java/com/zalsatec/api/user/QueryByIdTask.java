/*
 * Calls CloudApi.getMsgList with an int id and a type as an asynchronous operation and delivers
 * the JSON reply to an optional callback. The id is an int here, while the file tasks pass long
 * ids. doPost reports the reply stored by doExecute, or code 0 with null if none was stored.
 */
package com.zalsatec.api.user;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class QueryByIdTask extends AbstractAsyncOperation {
    public interface IdCallback {
        void onResult(int code, JSONObject response);
    }

    private CloudApi client;
    private int id;
    private int type;
    private JSONObject result;
    private IdCallback callback;

    public QueryByIdTask(int id, int type, IdCallback callback) {
        this.id = id;
        this.type = type;
        this.callback = callback;
        client = new ApiRequestClient();
    }

    @Override
    protected void doExecute() throws Exception {
        // id and type are passed through without any checks.
        result = client.getMsgList(id, type);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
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
