/*
 * Looks up a login address for the key given at construction through a CloudApi client and reports
 * the JSON reply to a callback. doExecute fills info. doPost then forwards the reply's response
 * code and the reply, or 0 and null when no reply was stored.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchInfoByKeyTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    private CloudApi api = new ApiRequestClient();
    private String key;

    public FetchInfoByKeyTask(String key, InfoCallback callback) {
        this.callback = callback;
        this.key = key;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getEntLoginAddr(key);
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        // The code is read from the reply itself, so a reply without that entry is reported with
        // code 0.
        if (info != null) {
            callback.onResult(info.optInt(RequestParser.responseCodeKey), info);
        } else {
            callback.onResult(0, null);
        }

    }

    public interface InfoCallback {
        public void onResult(int code, JSONObject info);
    }


}
