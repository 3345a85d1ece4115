/*
 * Fetches delivery information for a name through a CloudApi client and returns the JSON reply
 * through a callback. The name, client and callback are set once in the constructor. doExecute
 * stores the reply, and doPost, called after it, passes the reply's response code along with the
 * reply.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchInfoByNameTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    private String name;
    private CloudApi api;

    public FetchInfoByNameTask(String name, InfoCallback callback) {
        this.name = name;
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getDeliveryInfo(name);
    }

    @Override protected void doPost() throws Exception {
        // Without a callback the stored reply is dropped.
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onResult(info.optInt(RequestParser.responseCodeKey), info);
        } else {
            // Reached when getDeliveryInfo returned null.
            callback.onResult(0, null);
        }
    }

    public interface InfoCallback {
        public void onResult(int code, JSONObject info);
    }

}
