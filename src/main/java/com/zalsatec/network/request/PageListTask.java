/*
 * Requests api.getPrivilegeList with fixed arguments and passes the JSON reply, with its response
 * code, to a PageListCallback.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class PageListTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    PageListCallback callback;

    public interface PageListCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public PageListTask(PageListCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The arguments 0 and 200 are fixed, so every task sends the same request and callers
        // cannot change them.
        result = api.getPrivilegeList(0, 200);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            // A null reply becomes code 0 with no response, which callers must handle apart from
            // real codes.
            callback.onResult(0, null);
        }
    }
}
