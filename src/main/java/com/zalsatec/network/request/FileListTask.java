/*
 * Loads a folder listing through one of three API calls and turns a 200 reply into FileEntity
 * objects for a FileListCallback. doExecute picks the call from whichever source the constructor
 * set, stores the reply in result and parses it into items; doPost then reports the code with
 * items. The first item is the listed folder itself and the rest are its children. For a cacheable
 * task with a content array, every item is also prepared and saved, and only a cacheable task can
 * match another in matchAgainst.
 */
package com.zalsatec.network.request;

import android.util.Log;

import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListTask extends AbstractAsyncOperation {
    private JSONObject result;
    /**
     * Stays null unless a 200 reply is parsed, so a non-200 reply reaches the callback with its
     * code and a null list.
     */
    private List<FileEntity> items;
    private CloudApi api;
    private String path;
    private String pathType;
    private FavoriteFile folder;
    private FileEntity file;
    /**
     * The folder constructor sets offset and limit to -1. getMetadata never receives them, though
     * the log line prints them.
     */
    private int offset;
    private int limit;
    private String sortKey;
    private String sortOrder;
    private boolean descending;
    /**
     * Only the second constructor can set this to false, which turns off both matchAgainst and
     * normalizeItems.
     */
    private boolean cacheable = true;
    private FileListCallback callback;

    public interface FileListCallback {
        void onResult(int responseCode, List<FileEntity> data);
    }

    public FileListTask(String path, String pathType, int offset, int limit, String sortKey,
                        String sortOrder, boolean descending, FileListCallback callback) {
        api = new ApiRequestClient();
        this.path = path;
        this.pathType = pathType;
        this.configure(offset, limit, sortKey, sortOrder, descending, callback);
    }

    public FileListTask(String path, String pathType, int offset, int limit, String sortKey,
                        String sortOrder, boolean descending, boolean cacheable, FileListCallback callback) {
        api = new ApiRequestClient();
        this.path = path;
        this.pathType = pathType;
        this.cacheable = cacheable;
        this.configure(offset, limit, sortKey, sortOrder, descending, callback);
    }

    public FileListTask(FileEntity file, int offset, int limit, String sortKey, String sortOrder,
                        boolean descending, FileListCallback callback) {
        api = new ApiRequestClient();
        this.file = file;
        this.configure(offset, limit, sortKey, sortOrder, descending, callback);
    }

    public FileListTask(FavoriteFile folder, FileListCallback callback) {
        api = new ApiRequestClient();
        this.folder = folder;
        this.configure(-1, -1, null, null, false, callback);
    }

    private void configure(int offset, int limit, String sortKey, String sortOrder, boolean descending,
                           FileListCallback callback) {
        this.offset = offset;
        this.limit = limit;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
        this.descending = descending;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        // The path and type used in the log fall back from file to path fields to folder; folder
        // must be set when both paths are null, or this throws.
        String lpath = this.file == null ? this.path : this.file.path;
        lpath = lpath == null ? this.folder.path : lpath;
        String lptype = this.file == null ? this.pathType : this.file.pathType;
        lptype = lptype == null && this.folder != null ? this.folder.pathType : lptype;
        Log.d("CloudBox:Metadata", "Metadata: Path:" + lpath + ",PathType:" + lptype +
                ",offset:" + this.offset + ",limit:" + this.limit);
        // folder wins over file, and file over path, though each constructor sets only one source.
        if (this.folder != null) {
            result = api.getMetadata(this.folder);
        } else if (this.file != null) {
            result = api.listFiles(this.file, offset, limit, sortKey, sortOrder, descending);
        } else {
            result = api.listFilesByPath(this.path, this.pathType, offset, limit, sortKey, sortOrder,
                    descending);
        }
        // Parsing runs inside doExecute, so items and any saves are done before doPost reads them.
        this.parseResponse(this.result);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback == null) return;
        if (result != null) {
            callback.onResult(result.optInt(RequestParser.responseCodeKey), this.items);
        } else {
            callback.onResult(0, null);
        }
    }

    /**
     * Two cacheable FileListTasks match when they list the same file (path, pathType and
     * root id) or the same path and pathType, at the same offset.
     */
    @Override
    public int matchAgainst(AsyncOperation task) {
        // Returns -1 for no match and 0 for a match.
        if (!cacheable) return -1;

        if (task == null || !(task instanceof FileListTask)) return -1;
        FileListTask fTask = (FileListTask) task;
        // With a file on both sides, the file fields are compared. Otherwise the path fields are
        // compared, and a file-only task has a null path and pathType there, so it never matches a
        // path-based task.
        if ((fTask.file != null) && (this.file != null)) {
            // limit and sort settings are ignored, so two tasks at the same offset with different
            // limits count as equal.
            if (fTask.file.path.equals(this.file.path) && fTask.file.pathType.equals(this.file.pathType)
                    && fTask.file.rootId == this.file.rootId
                    && fTask.offset == this.offset)
                return 0;
        } else {
            if ((fTask.path != null) && (this.pathType != null) && fTask.path.equals(this.path)
                    && fTask.pathType.equals(this.pathType)
                    && fTask.offset == this.offset)
                return 0;
        }
        return -1;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    private void parseResponse(JSONObject response) {
        if (response == null || result.optInt(RequestParser.responseCodeKey) != 200) return;
        List<FileEntity> newItems = new ArrayList<>();
        // The reply object describes the listed folder and becomes item 0, with the children from
        // content after it. A content array of 3 objects therefore gives 4 items.
        FileEntity metaEntry = FileEntity.fromJson(response);
        // pathType is set only by the path constructors, so for them the requested type replaces
        // the one in the reply.
        if (pathType != null) metaEntry.pathType = pathType;
        newItems.add(metaEntry);
        // A favorite-folder reply yields only the folder entry, prepared but not saved.
        if (this.folder != null) {
            metaEntry.prepare();
            items = newItems;
            return;
        }
        JSONArray array = response.optJSONArray("content");
        if (array == null) {
            items = newItems;
            return;
        }
        int count = array.length();
        for (int i = 0; i < count; ++i) {
            newItems.add(FileEntity.fromJson(array.optJSONObject(i)));
        }
        items = newItems;
        // Reached only when content exists, so a reply without content is never saved.
        if (cacheable) normalizeItems();
    }

    // Carries the stored local fields over to the listed folder entry, then prepares and saves every entry
    private void normalizeItems() {
        if (items == null) return;
        FileEntity metaEntry = items.get(0);
        FileEntity original = FileEntity.findByPath(metaEntry.path,
                metaEntry.pathType, metaEntry.rootId);
        // The stored record is looked up by path, pathType and rootId. When none exists, the local
        // fields keep what fromJson gave them.
        if (original != null) {
            metaEntry.localState = original.localState;
            metaEntry.localInfo = original.localInfo;
        }
        metaEntry.prepare();
        metaEntry.save();
        int count = items.size();
        // Starts at 1 because item 0 was prepared and saved above.
        for (int i = 1; i < count; ++i) {
            FileEntity entry = items.get(i);
            entry.prepare();
            entry.save();
        }
    }
}
