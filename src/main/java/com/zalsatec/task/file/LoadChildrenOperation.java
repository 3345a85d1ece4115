/*
 * Loads one page of a folder's children as a local, non-network operation with USER priority.
 * doExecute builds a list that starts with the folder itself, followed by FileEntity.loadChildren
 * for the given sort order, offset and limit. doPost then passes that list to the callback.
 */
package com.zalsatec.task.file;

import com.zalsatec.net.AbstractAsyncOperation;
import com.zalsatec.network.AsyncOperation;
import com.zalsatec.model.FileEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载子节点
 *
 */
public class LoadChildrenOperation extends AbstractAsyncOperation {
    private FileEntity item;
    private int offset, limit;
    private FileEntity.FileSortOrder sortOrder;
    private ListCallback callback;
    private List<FileEntity> items;

    public LoadChildrenOperation(FileEntity item, int offset, int limit, FileEntity.FileSortOrder sortOrder, ListCallback callback) {
        this.item = item;
        this.offset = offset;
        this.limit = limit;
        this.sortOrder = sortOrder;
        this.callback = callback;
    }

    @Override
    protected void doExecute() throws Exception {
        // With a null folder, items stays null and the callback receives null.
        if (item == null) {
            return;
        }
        items = new ArrayList<>();
        // The parent sits at index 0, so callers must skip the first element to get the children
        // alone.
        items.add(item);
        items.addAll(FileEntity.loadChildren(item, sortOrder, offset, limit));
    }

    @Override
    protected void doPost() throws Exception {
        if (callback != null) {
            callback.onListLoaded(items);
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

    public static interface ListCallback {
        void onListLoaded(List<FileEntity> children);
    }
}
