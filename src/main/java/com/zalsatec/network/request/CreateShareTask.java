/*
 * Passes six strings to the API's registerAccount call and reports the reply's response code and
 * JSON body to a callback. A null reply reaches the callback as code 0.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class CreateShareTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    CreateShareCallback callback;

    private String first;

    private String second;

    private String third;

    private String fourth;

    private String fifth;

    private String sixth;


    public interface CreateShareCallback{
        void onResult(int code, JSONObject result);
    }


    /**
     * sixth is declared before fifth, but each is stored under its own name. With new
     * CreateShareTask("a","b","c","d","e","f", cb), sixth becomes "e" and fifth becomes "f".
     */
    public CreateShareTask(String first, String second, String third, String fourth, String sixth, String fifth, CreateShareCallback callback){


        this.callback = callback;

        this.first = first;

        this.second = second;

        this.third = third;

        this.fourth = fourth;

        this.fifth = fifth;

        this.sixth = sixth;

    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // fifth is passed before sixth, so with the example call above the last two arguments are
        // "f" then "e".
        result = api.registerAccount(this.first,  this.second,  this.third,  this.fourth,  this.fifth,  this.sixth);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {
            // optInt gives 0 when the code key is absent.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            callback.onResult(0, null);
        }
    }

}
