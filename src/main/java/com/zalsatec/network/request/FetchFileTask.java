/*
 * Requests the revisions of one FileEntity from a CloudApi client and passes the JSON reply to a
 * callback. The file and callback are fixed at construction. doExecute stores the reply in info,
 * and doPost, which must follow it, forwards the reply's response code with the reply itself.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.model.FileEntity;

import org.json.JSONObject;

public class FetchFileTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    private CloudApi api;
    private FileEntity file;

    public FetchFileTask(FileEntity file, InfoCallback callback) {
        this.file = file;
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getRevisions(file);
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        // optInt gives 0 when the reply has no response-code entry, the same code that is sent
        // when there is no reply at all.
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
