/*
 * Requests the API's getVideoStat for one file entity and passes the response code and JSON reply
 * to a callback. doExecute stores the reply in a field for doPost, which reports a null reply as
 * code 0 with no body.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class FileDetailTask2 extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    FileDetailCallback callback;


    private FileEntity file;


    public interface FileDetailCallback{
        void onResult(int code, JSONObject result);
    }


    public FileDetailTask2(FileEntity file, FileDetailCallback callback) {

        this.file =file;

        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The reply may be null; doPost handles that case.
        result = api.getVideoStat(this.file);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {
            // optInt makes a body without the response code key arrive with code 0, but the body
            // is kept.
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        }
        else {
            callback.onResult(0, null);
        }
    }
}
