/*
 * Calls deleteComment for one comment on one file and passes the outcome to an optional callback,
 * along with the same Comment object. doExecute reads file.fileId and target.commentId, so both
 * constructor arguments must be non-null before the task runs. The response is kept in result for
 * doPost, which hands target back so the caller can tell which comment the reply belongs to.
 */
package com.zalsatec.net.task.file;

import com.zalsatec.model.FileEntity;
import com.zalsatec.model.comment.Comment;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class FileInfoTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private Comment target;
    
    private FileInfoCallback callback;
    private FileEntity file;
    
    public interface FileInfoCallback {
        void onResult(Comment t, int code, JSONObject result);
    }
    
    public FileInfoTask(FileEntity file, Comment target, FileInfoCallback callback) {
        this.target = target;
        this.file = file;
        this.callback = callback;
        api = new ApiRequestClient();
    }
    
    @Override
    protected void doExecute() throws Exception {
        result = api.deleteComment(file.fileId, target.commentId);
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // The code is the responseCodeKey value from the response, or 0 when that key is
                // absent or not numeric.
                callback.onResult(target, result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // Even without a response, target is still passed, with code 0 and a null object.
                callback.onResult(target, 0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
