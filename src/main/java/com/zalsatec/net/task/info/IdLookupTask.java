/*
 * Calls deleteFavoriteGroup for one long id and reports the JSON response to an optional callback.
 * doExecute stores the response in result, and doPost passes the callback the responseCodeKey
 * value as the code. When no response came back, the callback gets code 0 and a null object.
 */
package com.zalsatec.net.task.info;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class IdLookupTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private long id;
    
    private IdLookupCallback callback;
    
    public interface IdLookupCallback {
        void onResult(int code, JSONObject result);
    }
    
    public IdLookupTask(long id, IdLookupCallback callback) {
        api = new ApiRequestClient();
        this.callback = callback;
        this.id = id;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The id is sent unchanged; nothing here checks its range.
        result = api.deleteFavoriteGroup(id);
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // optInt returns 0 when the code key is missing or not numeric.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(0, null);
            }
        }
    }
}
