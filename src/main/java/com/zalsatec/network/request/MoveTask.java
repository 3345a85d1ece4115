/*
 * Sends three strings, source, target and name, to api.confirmQrcodeLogin and hands the JSON
 * reply, with its response code, to a MoveCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class MoveTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String source;
    private String target;
    private String name;
    /**
     * Package-private, so other classes in this package can reach it directly.
     */
    MoveCallback callback;

    public interface MoveCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public MoveTask(String source, String target, String name, MoveCallback callback) {
        api = new ApiRequestClient();
        this.source = source;
        this.target = target;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // result is written only here, and doPost reads it afterwards to choose between the reply
        // and the code 0 case.
        result = api.confirmQrcodeLogin(source, target, name);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // No reply gives code 0 and a null response.
            callback.onResult(0, null);
        }
    }
}
