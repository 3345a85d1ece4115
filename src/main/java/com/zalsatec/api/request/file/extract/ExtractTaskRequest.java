/*
 * Sends one createExtractTask call with the chosen entries, the target folder, the download flag
 * and the password. The server's JSON and its response code then go to the callback in the post
 * step.
 */
package com.zalsatec.api.request.file.extract;

import com.zalsatec.model.ExtractFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import java.util.List;

import org.json.JSONObject;

/**
 * Starts extracting entries of a package into a drive folder, or for download when toDownload is set.
 */
public class ExtractTaskRequest extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    /**
     * Stored as given, not copied, so changes made to the list before execution are what the
     * client receives.
     */
    private List<ExtractFile> files;
    private FileEntity folder;
    private boolean toDownload;
    /**
     * Handed to the client unchanged. This class neither checks it nor uses it anywhere else.
     */
    private String password;
    private ExtractTaskCallback callback;

    public interface ExtractTaskCallback {
        void onResult(int status, JSONObject info);
    }

    public ExtractTaskRequest(List<ExtractFile> files, FileEntity folder, boolean toDownload, String password, ExtractTaskCallback callback) {
        this.files = files;
        this.folder = folder;
        this.toDownload = toDownload;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        result = api.createExtractTask(files, folder, toDownload, password);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            // Status 0 stands both for no answer and for an answer without a code field.
            callback.onResult(result != null ? result.optInt(RequestParser.responseCodeKey) : 0, result);
        }
    }
}
