/*
 * Queries the API's queryAsyncTask with the stored task id and passes the response code and JSON
 * reply to a callback. doExecute stores the reply in a field for doPost. A null reply becomes code
 * 0 with no body.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class ShareDetailTask extends AbstractAsyncOperation {

    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    ShareDetailCallback callback;

    private String taskId;


    public interface ShareDetailCallback {
        void onResult(int code, JSONObject result);
    }


    public ShareDetailTask(String taskId, ShareDetailCallback callback) {
        this.taskId = taskId;

        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // The reply may be null; doPost checks for that.
        result = api.queryAsyncTask(taskId);

    }

    @Override
    protected void doPost() throws Exception {

        if (callback == null) return;

        if (result != null) {
            // getInt throws when the code key is absent, so such a reply makes doPost throw before
            // the callback.
            int code = result.getInt(RequestParser.responseCodeKey);
            callback.onResult(code, result);
        } else {
            callback.onResult(0, null);
        }
    }

}
