/*
 * Sends a path and a target string to api.searchUserTeam in doExecute and reports the returned
 * JSON through the nested Callback in doPost. The two steps share only the result field, which
 * stays null until doExecute assigns it.
 */
package com.zalsatec.api.impower;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class GetRoleTask extends AbstractAsyncOperation {
    private String path;
    private String target;

    private JSONObject result;
    private Callback callback;

    private CloudApi api;

    /**
     * Each instance builds its own ApiRequestClient here. Arguments are kept in path-then-target
     * order, which matches the searchUserTeam call.
     */
    public GetRoleTask(String path, String target, Callback callback) {
        this.callback = callback;
        api = new ApiRequestClient();
        this.path = path;
        this.target = target;
    }


    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.searchUserTeam(path, target);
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

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
