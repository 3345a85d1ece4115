/*
 * Asks the API to create a directory called name under parent, passing a mode, and reports the
 * response code and JSON reply. The two constructors differ only in mode. The one without a mode
 * leaves the field at -100, and createDir receives that value as is. doPost reads the reply that
 * doExecute stored.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class CreateFolderTask2 extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    private CreateFolderCallback callback;

    private FileEntity parent;

    private String name;

    /**
     * The default of -100 is what createDir receives when the three-argument constructor is used.
     */
    private int mode = -100;


    public interface CreateFolderCallback{
        void onResult(int code, JSONObject result);
    }


    public CreateFolderTask2(FileEntity parent, String name, int mode, CreateFolderCallback callback) {

        this.parent = parent;

        this.name = name;

        this.mode = mode;
        this.callback = callback;
    }

    /**
     * Leaves mode at its field default of -100.
     */
    public CreateFolderTask2(FileEntity parent, String name, CreateFolderCallback callback) {

        this.parent = parent;

        this.name = name;

        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.createDir(this.parent, this.name, this.mode);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback == null) return;

        if(result != null) {

            // getInt, unlike optInt, throws when the response code key is missing, so such a reply
            // never reaches the callback.
            int code = result.getInt(RequestParser.responseCodeKey);

            callback.onResult(code, result);
        }
        else {
            // A null reply is reported as code 0 with no body.
            callback.onResult(0, null);
        }
    }
}
