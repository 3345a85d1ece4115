/*
 * Fetches account information through the API's getAccountInfo call and passes the reply's
 * response code and JSON body to a callback. doExecute stores the reply in a field that doPost
 * reads later, and a null reply reaches the callback as code 0 with no body.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class AccountInfoTask2 extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    AccountInfoCallback callback;

    public interface AccountInfoCallback {
        void onResult(int code, JSONObject result);
    }


    public AccountInfoTask2(AccountInfoCallback callback) {

        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        result = api.getAccountInfo();

    }

    @Override
    protected void doPost() throws Exception {

        if (callback != null) {

            if (result != null) {
                // When the body lacks the response code key, optInt gives 0 and the body is still
                // passed along.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }
}
