/*
 * Runs one of two API calls, chosen by which fields are set, and hands the JSON reply with its
 * response code to a FileDetailCallback. doExecute writes result and doPost reads it. A task with
 * neither a file nor a non-zero spaceId makes no call, so its callback gets code 0 and null.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

/**
 * Two constructors select the request: a file and version call addBookmark, a space and entry id
 * call addToFavoriteGroup.
 */
public class FileDetailTask extends AbstractAsyncOperation {
    private JSONObject result;
    private CloudApi api;
    private FileEntity file;
    /**
     * Used only together with file. The space constructor leaves it at 0.
     */
    private int version;
    private int spaceId;
    private int entryId;
    private FileDetailCallback callback;

    public interface FileDetailCallback {
        void onResult(int responseCode, JSONObject response);
    }

    public FileDetailTask(FileEntity file, int version, FileDetailCallback callback) {
        api = new ApiRequestClient();
        this.file = file;
        this.version = version;
        this.callback = callback;
    }

    public FileDetailTask(int spaceId, int entryId, FileDetailCallback callback) {
        api = new ApiRequestClient();
        this.spaceId = spaceId;
        this.entryId = entryId;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        if (this.file != null) {
            result = api.addBookmark(file, version);
        } else if (this.spaceId != 0) {
            result = api.addToFavoriteGroup(spaceId, entryId);
        }
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
        } else {
            callback.onResult(0, null);
        }
    }
}
