/*
 * Sends a node id, name and type to api.modifyPassword and reports the JSON reply, with its
 * response code, to a RemoteNodeCallback. doExecute writes result, and doPost reads it.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class RemoteNodeTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private String nodeId;
    private String nodeName;
    private String nodeType;
    private RemoteNodeCallback callback;

    public interface RemoteNodeCallback {
        void onResult(int responseCode, JSONObject response);
    }
    public RemoteNodeTask(String nodeId, String nodeName, String nodeType, RemoteNodeCallback callback) {
        // All four fields are plain assignments, so their order here has no effect.
        this.callback = callback;
        api = new ApiRequestClient();
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.modifyPassword(nodeId, nodeName, nodeType);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            // The code is read with optInt, which gives 0 when the key is absent, while the reply
            // is still passed along.
            callback.onResult(this.result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // Code 0 and a null response mean no reply was stored.
            callback.onResult(0, null);
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
