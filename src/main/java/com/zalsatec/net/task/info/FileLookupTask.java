/*
 * Calls updateFavoriteGroup with a long id and a path string and passes the JSON response to an
 * optional callback. doExecute saves the response in result, and doPost turns it into a code taken
 * from responseCodeKey plus the full object. When there is no response, doPost reports code 0 with
 * a null object.
 */
package com.zalsatec.net.task.info;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class FileLookupTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private long id;
    private String path;
    
    private FileLookupCallback callback;
    
    public interface FileLookupCallback {
        void onResult(int code, JSONObject result);
    }
    
    public FileLookupTask(long id, String path, FileLookupCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
        this.id = id;
        this.path = path;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // Both values go to the API exactly as given to the constructor; a null path is not
        // checked here.
        result = api.updateFavoriteGroup(id, path);
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // The code is the responseCodeKey value, or 0 when that key is missing.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }
}
