/*
 * Pulls one page of notices from a CloudApi client and hands the JSON reply to a callback. Page
 * number, page size and marker are stored at construction and forwarded as they are to pullNotices
 * in doExecute. doPost runs after that and reports the reply's response code with the reply.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class FetchPageTask extends AbstractAsyncOperation {
    InfoCallback callback;
    private JSONObject info;
    private CloudApi api = new ApiRequestClient();
    private int page;
    private int pageSize;
    /**
     * Passed straight through to pullNotices. This class neither checks nor changes it, so a null
     * marker reaches the client as null.
     */
    private String marker;

    public FetchPageTask(int page, int pageSize, String marker,
                         InfoCallback callback) {
        this.callback = callback;
        this.page = page;
        this.pageSize = pageSize;
        this.marker = marker;
    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override protected void doExecute() throws Exception {
        info = api.pullNotices(page, pageSize, marker);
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
