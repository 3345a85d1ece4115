/*
 * Requests revision data for a path, capped by a count, from a CloudApi client and reports the
 * JSON reply to a callback. Path and limit are stored at construction and passed unchanged to
 * getRevision in doExecute. doPost then forwards the reply's response code and the reply.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchLimitedTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    private CloudApi api = new ApiRequestClient();
    private String path;
    /**
     * Passed to getRevision exactly as given; nothing here checks its range.
     */
    private int limit;

    public FetchLimitedTask(String path, int limit, InfoCallback callback) {
        this.callback = callback;
        this.path = path;
        this.limit = limit;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        info = api.getRevision(path, limit);
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onResult(info.optInt(RequestParser.responseCodeKey), info);
        } else {
            // A missing reply reaches the callback as code 0 and null.
            callback.onResult(0, null);
        }
    }

    public interface InfoCallback {
        public void onResult(int code, JSONObject info);
    }

}
