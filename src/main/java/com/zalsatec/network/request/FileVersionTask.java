/*
 * Calls the API's createDelivery with three strings and a file entity and passes the reply to a
 * callback. doExecute keeps the reply in the result field, and doPost turns a present reply into
 * its code and body and a null reply into code 0 with no body.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class FileVersionTask extends AbstractAsyncOperation {

    private CloudApi api;
    private JSONObject result;
    FileVersionCallback callback;

    private String first;

    private String second;

    private String third;

    private FileEntity file;


    public interface FileVersionCallback{
        void onResult(int code, JSONObject result);
    }


    /**
     * file comes first here, but createDelivery takes it last, after the three strings.
     */
    public  FileVersionTask(FileEntity file, String first, String second, String third,FileVersionCallback callback){
        this.first = first;

        this.second = second;

        this.third = third;

        // Each task builds its own ApiRequestClient.
        api = new ApiRequestClient();

        this.file =file;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result  = api.createDelivery(this.first,this.second,this.third,file);

    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {
            // optInt gives 0 when the response code key is missing.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            callback.onResult(0, null);
        }
    }
}
