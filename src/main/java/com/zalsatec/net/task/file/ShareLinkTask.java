/*
 * Calls listUsers with a team id, a path, a mode and the class-wide DEFAULT_FLAG and DEFAULT_LIMIT
 * values, and passes the JSON response to an optional callback. The callback also receives the
 * mode the task was built with, so one callback can serve tasks for several modes. The response is
 * stored in result by doExecute and read by doPost.
 */
package com.zalsatec.net.task.file;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class ShareLinkTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private String path;
    private int mode;
    /**
     * DEFAULT_LIMIT and DEFAULT_FLAG are public, static and not final, so a change made anywhere
     * applies to every ShareLinkTask that runs doExecute afterwards.
     */
    public static int DEFAULT_LIMIT = 5;
    public static int DEFAULT_FLAG = 1;

    private ShareLinkCallback callback;
    private int teamId;

    public interface ShareLinkCallback {
        void onResult(int mode, int code, JSONObject result);
    }

    public ShareLinkTask(int teamId, String path, int mode, ShareLinkCallback callback) {
        this.path = path;
        this.mode = mode;
        this.callback = callback;
        api = new ApiRequestClient();
        this.teamId = teamId;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
    
    @Override
    protected void doExecute() throws Exception {
         // The arguments go in the order teamId, DEFAULT_FLAG, path, DEFAULT_LIMIT, mode.
         result = api.listUsers(teamId, DEFAULT_FLAG, path, DEFAULT_LIMIT, mode);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                callback.onResult(mode, result.optInt(RequestParser.responseCodeKey), result);
            } else {
                // A missing response still echoes mode, with code 0 and a null object.
                callback.onResult(mode, 0, null);
            }
        }
    }
}
