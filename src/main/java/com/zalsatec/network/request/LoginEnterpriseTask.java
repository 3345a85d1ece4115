/*
 * Calls the API's enterpriseAuth with two strings and reports the reply through the shared
 * ResultCallback type instead of a nested callback interface. doExecute keeps the reply in a field
 * that doPost reads. A null reply reaches the callback as code 0 with no body.
 */
package com.zalsatec.network.request;

import android.util.Log;

import com.zalsatec.model.listener2.ResultCallback;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class LoginEnterpriseTask extends AbstractAsyncOperation {

    private CloudApi api ;
    private JSONObject result;
    ResultCallback callback;

    private String first;

    private String second;


    public LoginEnterpriseTask(String first, String second, ResultCallback callback){

        // Logs a fixed message at error level each time a task is built, before anything is
        // executed.
        Log.e("LOGIN", "Enterprise Auth");
        this.first = first;

        this.second = second;

        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // first and second are passed in constructor order.
        result = api.enterpriseAuth(first, second);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {
            // optInt yields 0 when the body has no response code key.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            callback.onResult(0, null);
        }
    }
}
