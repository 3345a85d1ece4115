/*
 * Asks a CloudApi client for information tied to one FileEntity and delivers the JSON reply to a
 * callback. doExecute saves the reply in info for doPost, which must run later. A null callback
 * makes doPost do nothing, and a null reply reaches the callback as code 0 with no JSON.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.model.FileEntity;

import org.json.JSONObject;

public class FetchInfoByFileTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    /**
     * Each task builds its own ApiRequestClient when it is constructed.
     */
    private CloudApi api = new ApiRequestClient();
    private FileEntity file;

    public FetchInfoByFileTask(FileEntity file, InfoCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getDataboxInfo(file);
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

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    public interface InfoCallback {
        public void onResult(int code, JSONObject info);
    }

}
