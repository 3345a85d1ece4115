/*
 * Deletes a list of files through the API's deleteFiles and, on code 200, removes their local
 * traces. Both steps happen in doExecute, so the local cleanup is finished before doPost reports
 * the code, the reply and the original list. For each deleted file the cleanup clears the local
 * copy, discards any pending edit that has changes, and deletes its cache record.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.CacheManager;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.RequestParser;

import java.util.List;

import org.json.JSONObject;

public class RefreshFilesTask extends AbstractAsyncOperation {
    private ApiRequestClient api = new ApiRequestClient();
    private JSONObject result;
    private RefreshFilesCallback callback;
    private List<FileEntity> files;
    /**
     * Passed unchanged to deleteFiles.
     */
    private boolean purge;
    /**
     * Stays 0 when deleteFiles returns null.
     */
    private int code;


    public interface RefreshFilesCallback {
        void onResult(int code, JSONObject result, List<FileEntity> files);

    }

    public RefreshFilesTask( List<FileEntity> files,boolean purge, RefreshFilesCallback callback) {

        this.files = files;
        this.purge = purge;
        this.callback = callback;
    }




    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {
        // The reply is kept so that doPost can pass it on even when the code is not 200.
        this.result = api.deleteFiles(files, purge);

        if (result == null) return;

        // getInt throws when the code key is missing, so the callback is reached only if the
        // exception is handled elsewhere.
        code = result.getInt(RequestParser.responseCodeKey);

        // Local data is touched only on code 200; any other code leaves local copies, edits and
        // caches in place.
        if(code == 200) {
            for(FileEntity f : files) {
                f.clearLocal();
                // Edit records are looked up by neid, path and dcType, the same key used for the
                // cache lookup below.
                EditFileInfo editInfo = EditFileInfo.findByPath(f.neid, f.path, f.dcType);
                // Edits without changes are left as they are.
                if(editInfo!=null && editInfo.hasChanges()){
                    editInfo.discard();
                }
                CacheManager old = CacheManager.findByPath(f.neid, f.path, f.dcType);
                if(old != null ) {
                    old.delete();
                }
            }
        }

    }

    @Override
    protected void doPost() throws Exception {

        if (callback == null) return;
        // The callback gets the same list it was constructed with, whatever the outcome.
        callback.onResult(code, result, files);
    }

}
