/*
 * Calls the API's getConfig with three strings and reports the response code and JSON reply to a
 * callback. doExecute stores the reply in a field that doPost reads afterwards. A null reply is
 * reported as code 0 with no body, and nothing is reported when no callback was given.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class MoveFileTask extends AbstractAsyncOperation {

    private CloudApi api;
    private JSONObject result;
    MoveFileCallback callback;

    private String first;

    private String second;

    private String third;


    public interface MoveFileCallback{
        void onResult(int code, JSONObject result);
    }


    public  MoveFileTask(String first, String second, String third,MoveFileCallback callback){
        this.first = first;

        this.second = second;

        this.third = third;
        api = new ApiRequestClient();
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // The three strings go to getConfig in constructor order.
        result = api.getConfig(this.first,this.second,this.third);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback != null) {

            if(result != null) {
                // optInt returns 0 when the code key is absent, and the body is still passed
                // along.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            }
            else {
                // Code 0 signals that no reply came back.
                callback.onResult(0, null);
            }

        }
    }
}
