/*
 * Sends a list of file entities to the API's batchDeleteDeliveries and reports the response code
 * and JSON reply to a callback. The list is held by reference and read only when doExecute runs,
 * so changes the caller makes to it before then are included.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import java.util.List;

import org.json.JSONObject;

public class FileListBatchTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    FileListBatchCallback callback;
    private List<FileEntity> files;

    public interface FileListBatchCallback{
        void onResult(int code, JSONObject result);
    }


    public FileListBatchTask(List<FileEntity> files, FileListBatchCallback callback)  {

        this.files =files;

        this.callback = callback;

    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // The whole list goes in one call, so there is a single reply for the batch.
        result  = api.batchDeleteDeliveries(this.files);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback != null) {

            if(result != null) {
                // A body without the code key reports 0 through optInt.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            }
            else {
                // No reply gives code 0 and a null body.
                callback.onResult(0, null);
            }

        }
    }
}
