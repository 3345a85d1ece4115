/*
 * Refreshes stored FileEntity records from a getExtraMetadata call and then reports either the
 * updated entities or the raw response. doExecute joins ids into one comma-separated string and
 * sends it. Each returned item is matched to a stored entity by fileIds and neid; its comment
 * count, bookmark and virus fields are copied in, then refreshState and save are called, and the
 * entity is added to files. doPost chooses onRawResult or onListResult by includeRaw, which only
 * the four-argument constructor sets.
 */
package com.zalsatec.net.task.file;

import com.zalsatec.model.FileEntity;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalsatec.net.AbstractAsyncOperation;

public class FileStatusTask extends AbstractAsyncOperation {
    private CloudApi api;
    private JSONObject result;
    private String fileIds;
    private List<Integer> ids;
    private List<FileEntity> files;
    /**
     * Stays false unless the four-argument constructor sets it; when true, a non-null response
     * goes to onRawResult and the built entity list is never delivered.
     */
    private boolean includeRaw;
    private FileStatusCallback callback;
    
    
    public interface FileStatusCallback {
        void onListResult(int code, List<FileEntity> ts);
        void onRawResult(JSONObject result);
    }
    
    public FileStatusTask(String fileIds, List<Integer> ids, FileStatusCallback callback) {
        this.fileIds = fileIds;
        this.ids = ids;
        this.callback = callback;
        api = new ApiRequestClient();
        // Starts empty and is filled only by doExecute, so doPost sees an empty list if no item
        // matched.
        files = new ArrayList<FileEntity>();
    }
    
    public FileStatusTask(String fileIds, List<Integer> ids, boolean includeRaw, FileStatusCallback callback) {
        this.fileIds = fileIds;
        this.ids = ids;
        this.callback = callback;
        api = new ApiRequestClient();
        files = new ArrayList<FileEntity>();
        this.includeRaw = includeRaw;
    }
    
    @Override
    protected void doExecute() throws Exception {
        // Ids [3, 7, 9] become "3,7,9": each id is appended with a trailing comma and the last
        // character is cut at 164. ids must be non-null with no null elements, since each one is
        // unboxed to int.
        String idsStr = "";
        for (int id: ids) {
            idsStr += id + ",";
        }
        // An empty ids list leaves the string empty, and this check keeps substring from being
        // called with end index -1.
        if (!idsStr.equals("")) {
            idsStr = idsStr.substring(0, idsStr.length() - 1);
        }
        
        result = api.getExtraMetadata(idsStr);
        if (result != null) {
            JSONArray contents = result.optJSONArray("content");
            // A non-null response without a "content" array leaves the list empty.
            for (int i = 0, len = contents == null ? 0 : contents.length(); i < len; i++) {
                JSONObject obj = contents.optJSONObject(i);
                int neid = obj.optInt("neid");
                int commentNum = obj.optInt("comment_num");
                int bookmarkId = obj.optInt("bookmark_id");
                boolean isvirus = obj.optBoolean("isvirus");
                // Items whose neid has no stored entity under fileIds are skipped, so files can
                // hold fewer entries than the response.
                FileEntity entity = FileEntity.find(fileIds, neid);
                if (entity != null) {
                    entity.commentNum = commentNum;
                    // A bookmark_id of 0, which optInt also returns when the key is missing, marks
                    // the entity as not bookmarked; any other value marks it bookmarked.
                    entity.isBookmarked = bookmarkId != 0 ? true : false;
                    entity.bookmarkId = bookmarkId;
                    entity.isVirus = isvirus;
                    
                    // All four fields are set before refreshState and save run, so both calls see
                    // the new values.
                    entity.refreshState();
                    entity.save();
                    files.add(entity);
                }
            }
        }
    }
    
    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            if (result != null) {
                if (includeRaw) {
                    callback.onRawResult(result);
                } else {
                    // The list holds only the entities matched and saved in doExecute and may be
                    // empty.
                    callback.onListResult(result.optInt(RequestParser.responseCodeKey), files);
                }
            } else {
                // A null response always goes to onListResult with code 0 and a null list, even
                // when includeRaw is true, so onRawResult never receives null.
                callback.onListResult(0, null);
            }
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }
}
