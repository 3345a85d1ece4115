/*
 * Calls getReplyComments with a team id, type, parent id and version id, then reports the JSON
 * response to an optional callback. The constructor takes these values in the same order in which
 * doExecute passes them to the API. The response is held in result until doPost reads it, and a
 * missing response becomes code 0 with a null object.
 */
package com.zalsatec.net.task.file;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class FileVersionTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private int parentId, type, teamId;
    /**
     * Unlike the three int identifiers, this one is a long, and it is passed to the API unchanged.
     */
    private long versionId;
    private FileVersionCallback callback;
    
    public interface FileVersionCallback {
        void onResult(int code, JSONObject result);
    }
    
    public FileVersionTask(int teamId, int type, int parentId, long versionId, FileVersionCallback callback) {
        this.teamId = teamId;
        this.parentId = parentId;
        this.type = type;
        this.versionId = versionId;
        this.callback = callback;
        api = new ApiRequestClient();
    }
    
    @Override
    protected void doExecute() throws Exception {
        result = api.getReplyComments(this.teamId, this.type, this.parentId, this.versionId);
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
    
    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
