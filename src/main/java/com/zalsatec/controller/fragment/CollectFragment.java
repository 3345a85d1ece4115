/*
 * Lists the files the server reports as collected, paging them into the CollectionAdapter and
 * marking each one collected as it arrives. refreshData starts loadPage at offset 0, which
 * replaces the rows and then appends any later pages. refreshCount runs after every change to
 * redraw the list and to close the bottom bar once nothing is left. A click either previews a file
 * or, in selection mode, toggles its flag. A cancelled collection leaves the list only after the
 * server call completes.
 */
package com.zalsatec.controller.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.zalsatec.R;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.view.adapter.CollectionAdapter;

import java.util.List;

/**
 * The bookmark page of CommonFragment (page 2): the user's collected files, read from the server.
 * Cancelling a collection removes the rows once the server has taken them out.
 */
public class CollectFragment extends BaseCommonFragment {

    @Override
    public void initData() {
    }

    @Override
    public void initViews(View view) {
        emptyNotes.setText(R.string.text_emptyview_no_collect);
        emptyIcon.setImageResource(R.drawable.icon_empty_collection);
        bottomView.setCurrentType(2);
        fileAdapter = new CollectionAdapter(activity);
        listView.setAdapter(fileAdapter);
    }

    @Override
    public void refreshData() {
        loadPage(0);
    }

    /** Reads the page of collected files at offset, then the next one while the server has more. */
    private void loadPage(final int offset) {
        // Pages hold 50 rows, and the next offset is the previous offset plus the rows received. A
        // first page of 50 with hasMore set asks for offset 50, and those rows are appended.
        fileOperator.listDirectory(offset, 50, new FileActionController.DirectoryPageListener() {
            @Override
            public void onLoaded(List<FavoriteFile> files, boolean hasMore) {
                // Every row is flagged as collected because this page only lists collected files.
                for (FavoriteFile f : files) {
                    f.collection = 1;
                }
                // Only the first page replaces the adapter's items, so a refresh drops rows that
                // were shown before it.
                if (offset == 0) {
                    fileAdapter.setItems(files);
                } else {
                    fileAdapter.addItems(files);
                }
                refreshCount();
                if (hasMore) {
                    loadPage(offset + files.size());
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void refreshCount() {
        // Once the list is empty, the bottom bar is closed so no selection actions remain for rows
        // that are gone.
        if (fileAdapter.getItems().size() == 0) {
            closeBottomBar();
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        FavoriteFile item = (FavoriteFile) fileAdapter.getItem(position);
        if (!fileAdapter.selectMode) {
            previewFile(item);
        } else {
            item.isFlagged = !item.isFlagged;
            refreshCount();
            updateBottomButtons();
        }
    }

    /** Starts selection with the pressed row flagged. */
    @Override
    public void onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long click during selection changes nothing, so the flags set so far are kept.
        if (fileAdapter.selectMode) {
            return;
        }
        // The fragment's bottom bar takes the place of the activity's and is shown only once.
        if (!bottomView.isShowing()) {
            bottomView.show();
            activity.hideBottomBar();
        }
        ((FavoriteFile) fileAdapter.getItems().get(position)).isFlagged = true;
        updateBottomButtons();
        refreshCount();
    }

    @Override
    public void cancelCollection(final List<FavoriteFile> files) {
        fileOperator.cancelCollect(files, new FileActionController.SimpleCompletionListener() {
            @Override
            public void onComplete() {
                // This runs only when the server call succeeds. Each file is saved locally with
                // collection 0 before it is removed from the list.
                for (FavoriteFile file : files) {
                    file.collection = 0;
                    file.saveOrUpdate();
                    fileAdapter.removeItem(file);
                }
                refreshCount();
                closeBottomBar();
            }
        });
    }

    /** A row's delete action on this page takes the file out of the collection. */
    @Override
    public void onFileSelected(FavoriteFile entity) {
        cancelCollectionFile(entity);
    }
}
