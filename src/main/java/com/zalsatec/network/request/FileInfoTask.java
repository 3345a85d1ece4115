/*
 * Calls the API's sendCaptchaSms with three strings, in the order given to the constructor, and
 * reports the reply to a callback. doExecute stores the reply in the result field and doPost reads
 * it. A null reply becomes code 0 with no body.
 */
package com.zalsatec.network.request;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class FileInfoTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    FileInfoCallback callback;

    private String first;

    private String second;

    private String third;


    public interface FileInfoCallback{
        void onResult(int code, JSONObject result);
    }



    public FileInfoTask(String first, String second, String third, FileInfoCallback callback) {


        this.callback = callback;

        this.first = first;

        this.second = second;

        this.third = third;

    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The arguments are passed in constructor order, with no checks, so null strings reach the
        // API as they are.
        result = api.sendCaptchaSms(first, second, third);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {
            // optInt yields 0 when the body has no response code key.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            // 0 also marks the case where no reply was produced.
            callback.onResult(0, null);
        }

    }
}
