/*
 * Runs the API's searchFiles on a folder and path for one page of 50 results and passes the
 * response code and JSON reply to a callback. The page number becomes an offset, and the same
 * limit goes to the API as the page size. A null reply reaches the callback as code 0 with no
 * body.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONObject;

public class PagedFileListTask extends AbstractAsyncOperation {


    private CloudApi api = new ApiRequestClient();
    private JSONObject result;
    PagedFileListCallback callback;

    private FileEntity folder;
    private String path;
    private int page;


    public interface PagedFileListCallback{
        void onResult(int code, JSONObject result);
    }

    public PagedFileListTask(FileEntity folder, String path, int page, PagedFileListCallback callback){

        this.folder =folder;
        this.path = path;
        this.page = page;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    protected void doExecute() throws Exception {

        int limit = 50;
        // For page 3 the offset is 150 and the limit is 50, so the request covers results 150 to
        // 199. Negative pages give negative offsets.
        int offset = page * limit;
        // Unlike the filtered variant, the limit is passed here as well.
        result = api.searchFiles(folder, path,  offset, limit);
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
