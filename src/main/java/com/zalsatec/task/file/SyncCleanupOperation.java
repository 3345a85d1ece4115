/*
 * Prunes the stored child entries of one folder as a local, USER-priority operation. doExecute
 * loads every child of parentPath and folderId, takes out each entry whose path matches an entry
 * in keepList, and deletes the rest together with their descendants. doPost then reports
 * parentPath and folderId to the callback.
 */
package com.zalsatec.task.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.model.FileEntity;

import java.util.List;

/**
 * 只保留指定列表的节点。
 * 其他的全部删除。
 *
 */
public class SyncCleanupOperation extends AbstractAsyncOperation {
    private String parentPath;
    private String folderId;
    private List<FileEntity> keepList;
    private PairCallback callback;

    public SyncCleanupOperation(String parentPath, String folderId, List<FileEntity> keepList, PairCallback callback) {
        this.parentPath = parentPath;
        this.folderId = folderId;
        this.keepList = keepList;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        // A limit of Integer.MAX_VALUE from offset 0 fetches all children in one list.
        List<FileEntity> dbItems = FileEntity.queryChildren(parentPath, folderId, FileEntity.DEFAULT_SORT_ORDER, 0, Integer.MAX_VALUE);
        for (FileEntity keepItem : keepList) {
            for (FileEntity dbItem : dbItems) {
                // Matching is by path alone, and each kept item removes at most one stored entry.
                // The break stops the iteration right after the list is changed. For example, keep
                // [a, b] against stored [a, c] leaves only c to delete.
                if (dbItem.path.equals(keepItem.path)) {
                    dbItems.remove(dbItem);
                    break;
                }
            }
        }
        for (FileEntity dbItem : dbItems) {
            // Both the entry and everything under its path are removed, so a deleted folder leaves
            // no orphaned children.
            FileEntity.deleteEntry(dbItem.path, dbItem.pathType, dbItem.fileId);
            FileEntity.deleteChildren(dbItem.path, dbItem.pathType);
        }
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            callback.onDone(parentPath, folderId);
        }
    }

    @Override
    public AsyncOperation.OperationPriority getPriority() {
        return AsyncOperation.OperationPriority.USER;
    }

    @Override
    public boolean isNetworkOperation() {
        return false;
    }

    public static interface PairCallback {
        void onDone(String parentPath, String folderId);
    }
}
