/*
 * Fetches a list from a CloudApi client, with no arguments, and passes the JSON reply to a
 * callback. doExecute stores the reply in info. doPost depends on that field and sends the
 * callback the reply's response code with the reply, or code 0 and null when there is none.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchInfoTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    /**
     * One client is created per task, together with the task.
     */
    private CloudApi api = new ApiRequestClient();

    public FetchInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getDcList();
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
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
