/*
 * Runs the API's ftsSearch on a folder and path, starting at an offset derived from a page number,
 * and reports the reply to a callback. The page size of 50 is used only to compute the offset.
 * doPost reports a null reply as code 0.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class PagedFileListFilteredTask extends AbstractAsyncOperation {


    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    PagedFileListFilteredCallback callback;

    private FileEntity folder;
    private String path;
    private int page;
    private boolean recursive;


    public interface PagedFileListFilteredCallback{
        void onResult(int code, JSONObject result);
    }

    public PagedFileListFilteredTask(FileEntity folder, String path, int page, boolean recursive,  PagedFileListFilteredCallback callback){

        this.folder = folder;
        this.path = path;
        this.page = page;
        this.recursive = recursive;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        // limit is not passed to ftsSearch; it only sets the page stride.
        int limit = 50;
        // Page 0 gives offset 0 and page 2 gives offset 100. From page 42949673 onward the int
        // product overflows and becomes negative.
        int offset = page* limit;
        // recursive is passed through unchanged.
        result = api.ftsSearch(folder, path, offset, recursive);
    }

    @Override
    protected void doPost() throws Exception {

        if(callback != null) {

            if(result != null) {
                // optInt gives 0 when the code key is missing.
                callback.onResult(result.optInt(RequestParser.responseCodeKey), result);
            }
            else {
                callback.onResult(0, null);
            }
        }
    }
}
