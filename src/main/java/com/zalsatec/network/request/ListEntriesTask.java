/*
 * Lists the entries of one FileEntity through a CloudApi client and returns the JSON reply to a
 * callback. The constructor fixes every query value. doExecute calls listFiles only when a file
 * was given, and doPost reports the stored reply with its response code, or code 0 and null when
 * nothing was stored.
 */
package com.zalsatec.network.request;

import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.model.FileEntity;

import org.json.JSONObject;

public class ListEntriesTask extends AbstractAsyncOperation {

    private JSONObject result;

    private int offset;
    private int limit;
    private String sortBy;
    private String filter;
    private boolean ascending;
    private ListCallback callback;

    private CloudApi api = new ApiRequestClient();

    private FileEntity model;

    /**
     * Offset and limit are set to -1, sort and filter to null, and ascending to false; listFiles
     * receives these values unchanged.
     */
    public ListEntriesTask(FileEntity fileEntity, ListCallback callback) {
        model = fileEntity;
        setQueryParams(-1, -1, null, null, false, callback);
    }

    /**
     * Only the constructor calls this, so the query values never change after construction.
     */
    private void setQueryParams(int offset, int limit, String sortBy,
                                String filter, boolean ascending, ListCallback callback) {
        this.offset = offset;
        this.limit = limit;
        this.sortBy = sortBy;
        this.filter = filter;
        this.ascending = ascending;
        this.callback = callback;
    }

    @Override protected void doExecute() throws Exception {
        // With a null model no request is made and result stays null, so doPost reports code 0 and
        // null.
        if (model != null) {
            result = api.listFiles(model, offset, limit, sortBy, filter,
                    ascending);
        }
    }

    @Override protected void doPost() throws Exception {
        if (callback == null) {
            return;
        }
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey),
                    result);
        } else {
            callback.onResult(0, null);
        }

    }

    @Override public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    public interface ListCallback {
        public void onResult(int code, JSONObject result);
    }
}
