/*
 * Lists bookmarks between a start and an end value through a CloudApi client and delivers the JSON
 * reply to a callback. The two constructors differ only in whether a limit is given. doExecute
 * passes all three numbers to listBookmarks, and doPost forwards the reply's response code and the
 * reply.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchRangeTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    private CloudApi api = new ApiRequestClient();
    private int start;
    private int end;
    private int limit;

    /**
     * limit is not assigned here, so listBookmarks receives Java's default int value of 0 for it.
     */
    public FetchRangeTask(int start, int end, InfoCallback callback) {
        this.start = start;
        this.end = end;
        this.callback = callback;
    }

    public FetchRangeTask(int start, int end, int limit, InfoCallback callback) {
        this.start = start;
        this.end = end;
        this.callback = callback;
        this.limit = limit;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        info = api.listBookmarks(start, end, limit);
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onResult(info.optInt(RequestParser.responseCodeKey), info);
        } else {
            // Sent when listBookmarks returned null, giving code 0 and no JSON.
            callback.onResult(0, null);
        }
    }

    public interface InfoCallback {
        public void onResult(int code, JSONObject info);
    }
}
