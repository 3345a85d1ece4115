/*
 * Sends the stored id to the API's deleteBookmarks call and hands the JSON reply to a
 * caller-supplied callback. doExecute stores the reply in the result field and doPost reads it
 * from there, so doPost must run after doExecute; if it ran first, it would see a null result and
 * report code 0.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class AccountDetailTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    AccountDetailCallback callback;

    private String id;


    public interface AccountDetailCallback{
        void onResult(int code, JSONObject result);
    }


    public AccountDetailTask(String id ,AccountDetailCallback callback){

        this.callback = callback;

        this.id = id;

    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.deleteBookmarks(this.id);

    }

    @Override
    protected void doPost() throws Exception {

        // Without a callback the reply is dropped.
        if(callback == null) return;

        if(result != null) {
            // optInt yields 0 when the response code key is absent, so such a reply carries the
            // same code as a null reply but still passes its body.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            callback.onResult(0, null);
        }
    }
}
