/*
 * Posts a new comment on a file through createComment, using a Comment's content, images, replyId
 * and replyName. The callback receives the same Comment object together with the response.
 * doExecute joins target.images into one comma-separated string before the call, so file, target
 * and target.images must all be non-null. The response is kept in result for doPost, which reports
 * code 0 with a null object when there was no response.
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

public class ShareUsersTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    
    private UsersCallback callback;
    private Comment target;
    private FileEntity file;
    
    public interface UsersCallback {
        void onResult(Comment t, int code, JSONObject result);
    }
    
    public ShareUsersTask(FileEntity file, Comment target, UsersCallback callback) {
        this.target = target;
        this.file = file;
        this.callback = callback;
        api = new ApiRequestClient();
    }
    
    @Override
    protected void doExecute() throws Exception {
        // Images ["a", "b"] become "a,b": each entry gets a trailing comma and the final one is
        // trimmed; an empty collection stays "" and the check at 360 skips the trim.
        String imagesStr = "";
        for (String user: target.images) {
            imagesStr += user + ",";
        }
        if (!imagesStr.equals("")) {
            imagesStr = imagesStr.substring(0, imagesStr.length() - 1);
        }
        
        result = api.createComment(file.fileId, target.content, imagesStr, target.replyId, target.replyName);
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                // The code is the responseCodeKey value from the response, or 0 when that key is
                // absent.
                callback.onResult(target, result.optInt(RequestParser.responseCodeKey), result);
            } else {
                callback.onResult(target, 0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
