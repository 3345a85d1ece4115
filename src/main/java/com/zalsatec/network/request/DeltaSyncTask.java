/*
 * Fetches the sync delta for one folder and applies it to the local FileEntity store, then reports
 * the outcome. doExecute both requests and applies the delta. It leaves code and message in fields
 * that doPost hands to the callback together with the folder. Applying a delta can reset the
 * folder, then delete, clear or save each entry, and finally store the new cursor and has_more
 * flag on the folder. The task runs at BACKGROUND priority, and matchAgainst returns 0 for another
 * sync of the same folder.
 */
package com.zalsatec.network.request;

import com.zalsatec.model.FileEntity;
import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeltaSyncTask extends AbstractAsyncOperation {

    private CloudApi api = new ApiRequestClient();
    private FileEntity folder;
    private DeltaSyncCallback callback;
    /**
     * Stays 0 when the reply is null.
     */
    private int code;
    /**
     * Starts empty, so a null reply or a code-200 reply reaches the callback with an empty
     * message.
     */
    private String message = "";

    public interface DeltaSyncCallback {
        void onResult(int code, String message, FileEntity folder);
    }

    public DeltaSyncTask(FileEntity folder, DeltaSyncCallback callback) {
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.BACKGROUND;
    }

    // 0 when the other operation syncs the same folder, -1 otherwise
    @Override
    public int matchAgainst(AsyncOperation op) {
        // Two syncs match only on equal neid, path and dcType. The path of both folders must be
        // non-null, or equals throws.
        if (op == null || !(op instanceof DeltaSyncTask)) return -1;
        DeltaSyncTask other = (DeltaSyncTask) op;
        if (other.folder.neid == this.folder.neid
                && other.folder.path.equals(this.folder.path)
                && other.folder.dcType == this.folder.dcType) {
            return 0;
        }
        return -1;
    }

    @Override
    protected void doExecute() throws Exception {
        JSONObject result = api.getSyncDelta(folder);
        handleDelta(result);
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            callback.onResult(code, message, folder);
        }
    }

    private void handleDelta(JSONObject result) {
        // On a null reply code stays 0 and message stays empty, and no local data is touched.
        if (result == null) return;

        code = result.optInt(RequestParser.responseCodeKey);
        // Any code other than 200 returns before reset or any entry is applied, so the folder's
        // cursor is left as it was.
        if (code != 200) {
            message = result.optString("message");
            return;
        }

        // When the reply has no cursor, optString gives an empty string, and that still overwrites
        // the folder's cursor at the end.
        String newCursor = result.optString("cursor");
        boolean reset = result.optBoolean("reset", false);
        JSONArray entries = result.optJSONArray("entries");
        boolean hasMore = result.optBoolean("has_more", false);

        // The folder's local contents are cleared before the entries are applied, so the entries
        // rebuild it instead of patching it.
        if (reset) {
            FileEntity.clearFolder(folder.neid, folder.path, folder.scope);
        }

        // A code-200 response without an entries array is applied as an empty delta, because
        // optJSONArray returns null.
        int count = entries == null ? 0 : entries.length();
        for (int i = 0; i < count; i++) {
            // Each element must be an array of a path and a stat object. entry is used without a
            // null check.
            JSONArray entry = entries.optJSONArray(i);
            String path = entry.optString(0);
            JSONObject stat = entry.optJSONObject(1);

            // A missing or non-object stat deletes the local item at that path, within this
            // folder's path and scope.
            if (stat == null) {
                FileEntity.deleteItem(path, folder.path, folder.scope);
            } else {
                FileEntity f = FileEntity.fromJson(stat);
                // Items the server marks deleted only have their local copy cleared and are not
                // saved.
                if (f.isDeleted()) {
                    f.clearLocal();
                } else {
                    // Saved items take the folder's scope, which is set after fromJson builds
                    // them.
                    f.scope = folder.scope;
                    f.save();
                    f.notifyChanged();
                }
            }
        }

        // The cursor and hasMore are stored only after the loop has finished, so an exception
        // while applying an entry leaves the folder's cursor unchanged.
        folder.cursor = newCursor;
        // hasMore is only recorded; this task requests a single delta and does not fetch further
        // pages.
        folder.hasMore = hasMore;
        folder.save();
        folder.notifyChanged();
    }
}
