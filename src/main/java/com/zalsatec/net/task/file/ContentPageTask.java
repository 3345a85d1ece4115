/*
 * Fetches one page of file comments from a CloudApi and reports the JSON response to an optional
 * callback. The constructor stores offset, order and count and builds an ApiRequestClient.
 * doExecute keeps the response from getFileComments in result, and doPost reads that field. If
 * doPost ran without a prior doExecute, result would still be null and the callback would get code
 * 0.
 */
package com.zalsatec.net.task.file;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class ContentPageTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private int offset, order, count;
    
    private ContentPageCallback callback;
    
    public interface ContentPageCallback {
        void onResult(int code, JSONObject result);
    }
    
    public ContentPageTask(int offset, int order, int count, ContentPageCallback callback) {
        this.offset = offset;
        this.count = count;
        this.order = order;
        this.callback = callback;
        api = new ApiRequestClient();
    }
    
    @Override
    protected void doExecute() throws Exception {
        // The three values go to getFileComments as given; nothing here checks their ranges.
        result = api.getFileComments(offset, order, count);
    }
    
    @Override
    protected void doPost() throws Exception {
        // With a null callback the response is simply dropped.
        if (callback != null) {
            if (result != null) {
                // The code is read from the response's RequestParser.responseCodeKey entry; optInt
                // returns 0 when that entry is missing or not numeric.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // A missing response is reported as code 0 with a null object, which matches by
                // code a response that lacks the code key.
                callback.onResult(0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
