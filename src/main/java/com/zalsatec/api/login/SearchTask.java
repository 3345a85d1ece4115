/*
 * Hands a keyword and an integer limit to api.sendSms in doExecute and delivers the returned JSON
 * through the nested Callback in doPost. The reply is held in result between the two calls.
 */
package com.zalsatec.api.login;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;

import org.json.JSONObject;

public class SearchTask extends AbstractAsyncOperation {
    private String keyword;
    private int limit;

    private JSONObject result;
    Callback callback;

    private CloudApi api = new ApiRequestClient();

    public SearchTask(String keyword, int limit, Callback callback) {
        this.keyword = keyword;
        this.limit = limit;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // Arguments go in constructor order, keyword then limit. Neither is checked, so empty or
        // negative values reach the API unchanged.
        result = api.sendSms(keyword, limit);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }

    public interface Callback {
        void onResult(int code, JSONObject response);
    }
}
