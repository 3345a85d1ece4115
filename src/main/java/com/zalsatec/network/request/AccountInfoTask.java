/*
 * Fetches the reply of api.getRegion() as a JSONObject and hands it, with the response code read
 * from it, to an AccountInfoCallback. doExecute stores the reply in result, and doPost reads it
 * back.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class AccountInfoTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private AccountInfoCallback callback;

    public interface AccountInfoCallback {
        void onResult(int responese, JSONObject data);
    }

    public AccountInfoTask(AccountInfoCallback callback) {
        this.api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        result = this.api.getRegion();
    }

    @Override
    protected void doPost() throws Exception {
        if (this.callback == null) return;
        if (this.result != null) {
            // optInt yields 0 when the code key is absent, so such a reply looks like the null
            // case below, except that data is non-null.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), this.result);
        } else {
            callback.onResult(0, null);
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
