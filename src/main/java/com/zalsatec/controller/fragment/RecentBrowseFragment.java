/*
 * Shows the user's recently browsed files in a list and lets them open, preview, share, favorite,
 * take offline or remove them. refreshData fills the adapter either from a server fetch when
 * logged in or from locally stored "guest" records. PendingFilePoller pushes new items through
 * onPending while the fragment is started. Tapping an item's more button opens a menu activity for
 * a result, and onActivityResult sends the chosen menu type to the matching action method using
 * the remembered selectedItem.
 */
package com.zalsatec.controller.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.api.file.BatchFetchTask;
import com.zalsatec.api.file.DefaultFetchTask;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.activity.CommonFileListMoreActivity;
import com.zalsatec.controller.activity.FavoriteGroupMenuActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.activity.RecentImageAcivity;
import com.zalsatec.controller.activity.ShowLinkActivity;
import com.zalsatec.controller.favorite.FavoriteGroupController;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.RecentFile;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.task.PendingFilePoller;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.StatReporter;
import com.zalsatec.view.adapter.CollectionAdapter;
import com.zalsatec.view.adapter.FileListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the poller and both adapter listener interfaces so their callbacks arrive here; the
 * adapter is given this fragment in initViews.
 */
public class RecentBrowseFragment extends BaseCommonFragment implements PendingFilePoller.PendingListener, CollectionAdapter.CollectionItemListener, FileListAdapter.FileListAdapterListener {
    /**
     * Created in the constructor so it exists before initData sets its listener and onStart starts
     * it; it is started in onStart, stopped in onStop and released in onDestroy.
     */
    private PendingFilePoller dataLoader;
    /**
     * Created only in initViews; calling makeOffline before initViews dereferences null.
     */
    private FileActionController offlineHelper;
    private FavoriteGroupController fileSyncManager;
    /**
     * Set in onMoreClick and read back in onActivityResult, so the menu result always applies to
     * the item whose more button was pressed last.
     */
    private FavoriteFile selectedItem;

    public RecentBrowseFragment() {
        this.dataLoader = new PendingFilePoller();
    }

    protected boolean isEditable() {
        return false;
    }

    public void onReselected() {
    }

    /**
     * Delegates to the inherited dialog helper's rename dialog for the chosen entity.
     */
    public void openFileDialog(FileEntity entity) {
        dialogHelper.showRenameDialog(entity);
    }

    /**
     * Queues a download task for every entity, then records the same "off_line" hit in two stat
     * counters.
     */
    public void makeOffline(List<FileEntity> list) {
        offlineHelper.addDownloadTasks(list);
        StatReporter.reportCommonUseHit("off_line");
        StatReporter.reportActHit("off_line");
    }

    public void openFavoriteGroupMenu(FileEntity entity) {
        Intent intent = new Intent(activity, FavoriteGroupMenuActivity.class);
        intent.putExtra("box_intent_pull_down_menu_data", entity);
        startActivity(intent);
        // Passing 0 for both animations makes the menu appear without a transition.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * setFolder must come first because confirmRemoveFavorite acts on the folder last set; when
     * the change completes, the listener registered in initViews updates the matching list entry.
     */
    public void changeFavorite(FileEntity entity) {
        fileSyncManager.setFolder(entity);
        fileSyncManager.confirmRemoveFavorite();
    }

    public void shareLink(FileEntity entity) {
        linkManager.tryShare(entity);
    }

    public void onToolbarAction() {
    }

    /**
     * Opens the main screen at the entity's parent folder; the path is expected to contain a '/'.
     * Example: "/docs/a.txt" gives lastIndex 5 and parent "/docs".
     */
    public void locateInFolder(FileEntity entity) {
        Intent intent = new Intent(activity, MainActivity.class);
        FileEntity folder = new FileEntity();
        folder.pathType = entity.pathType;
        int lastIndex = entity.path.lastIndexOf('/');
        // A file directly under the root, such as "/a.txt", has its only slash at index 0, so
        // substring would give an empty path; "/" is used instead.
        if (lastIndex == 0) {
            folder.path = "/";
        } else {
            folder.path = entity.path.substring(0, lastIndex);
        }
        intent.putExtra("location_folder", folder);
        startActivity(intent);
    }

    @Override
    public void onMoreClick(FavoriteFile item) {
        StatReporter.reportTyped("item_click", "recent_browse_file");
        this.selectedItem = item;
        Intent intent = new Intent(this.activity, CommonFileListMoreActivity.class);
        intent.putExtra("box_intent_pull_down_menu_data", selectedItem);
        intent.putExtra("box_intent_is_common_collect", false);
        // The request code 4096 + 1 is the one onActivityResult checks before handling the
        // returned menu type.
        startActivityForResult(intent, 4096 + 1);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onImageClick(RecentFile item, int position, boolean expandGroup) {
        StatReporter.reportTyped("item_click", "recent_browse_file");
        // Expanding a group opens a screen that locates it by recent id and access time. Otherwise
        // every child is converted to a FileEntity and placed in FileSelectionHolder with the
        // tapped position before the preview starts, so the preview reads the list from there.
        if (expandGroup) {
            Intent intent = new Intent(activity, RecentImageAcivity.class);
            intent.putExtra("recent_id", item.getRecentId());
            intent.putExtra("access_time", item.getAccessTime());
            startActivity(intent);
        } else {
            ArrayList<FileEntity> list = new ArrayList<>(item.getChildren().size());
            for (RecentFile f : item.getChildren()) {
                list.add(FileEntity.fromFavorite(f));
            }
            FileSelectionHolder.setSelection(list, position);
            Intent intent = new Intent(activity, PreviewPhotoActivity.class);
            intent.putExtra("save_to_recent", false);
            startActivity(intent);
        }
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, final int position, long id) {
        StatReporter.reportTyped("item_click", "recent_browse_file");
        // Both refreshData branches fill the adapter with RecentFile objects, which this cast
        // relies on.
        final RecentFile item = (RecentFile) fileAdapter.getItem(position);
        // Outside select mode, shared items open the link view, other non-folders open a preview,
        // and folders do nothing.
        if (!fileAdapter.selectMode) {
            if (item.isShared()) {
                Intent linkView = new Intent(activity, ShowLinkActivity.class);
                linkView.putExtra("box_intent_link_save", item.getLink());
                linkView.putExtra("box_intent_link_date", item.linkDate);
                linkView.putExtra("box_intent_link_persion", item.linkPerson);
                startActivity(linkView);
            } else if (!item.isFolder()) {
                // The preview runs only if the file-access permission is granted; a denial is
                // dropped without feedback.
                activity.requestPermissions(Permissions.FILE_ACCESS,
                        new BaseActivity.PermissionCallback() {
                            @Override
                            public void onResult(boolean granted) {
                                if (granted) {
                                    previewFile(item);
                                }
                            }
                        });
            }
        } else {
            // In select mode a tap only toggles the item's flag, then refreshes the list and the
            // bottom buttons to reflect the new selection.
            item.isFlagged = !item.isFlagged;
            refreshCount();
            updateBottomButtons();
        }
    }

    @Override
    public void onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void initViews(View view) {
        emptyNotes.setText(R.string.text_emptyview_no_recentbrose);
        emptyIcon.setImageResource(R.drawable.icon_empty_collection);

        bottomView.setCurrentType(0);

        // The adapter receives this fragment both as its constructor listener and as its item
        // listener.
        fileAdapter = new FileListAdapter(activity, this);
        fileAdapter.setItemListener(this);
        fileAdapter.setMode(0);
        listView.setAdapter(fileAdapter);

        // Of all the callbacks, only deletion affects this list: deleted entities are removed from
        // the adapter and the view is refreshed.
        offlineHelper = new FileActionController(activity, new FileOperationListener() {

            @Override
            public void onOfflineFileDeleted(FileEntity entity) {

            }

            @Override
            public void onMoveFilesSucceeded(List<FileEntity> filesOfMovedFilesSuccess) {
            }

            @Override
            public void onMoveFilesFinished() {
            }

            @Override
            public void onFileDeleted(List<FileEntity> deletedFiles) {
                fileAdapter.removeItems(deletedFiles);
                refreshCount();
            }

            @Override
            public void onCopyFilesSucceeded() {
            }

            @Override
            public void onCopyFilesFinished() {
            }

            @Override
            public void onCreateFolderSucceeded(FileEntity folder) {
            }
        });

        // When a favorite changes, the matching entry in the adapter gets the collected flag
        // stored as 1 or 0 and the new online id; if no entry matches, nothing is updated.
        fileSyncManager = new FavoriteGroupController(activity, null);
        fileSyncManager.setListener(new FavoriteGroupController.FavoriteChangeListener() {
            @Override
            public void onFolderChanged(FileEntity folder) {
                FavoriteFile entity = ((FileListAdapter) fileAdapter).findFavorite(folder);
                if (entity != null) {
                    entity.collection = folder.collected ? 1 : 0;
                    entity.onlineId = folder.onlineId;
                }
            }
        });
    }

    @Override
    public void refreshData() {
        // Logged-in users load the list asynchronously from the server; guests read local records
        // synchronously.
        if (AppContext.isLogin) {
            AsyncOperationEngine.execute(new DefaultFetchTask(new DefaultFetchTask.DefaultCallback() {
                @Override
                public void onResult(int code, JSONObject json) {
                    // Only a 200 response replaces the list; any other code leaves the current
                    // items in place.
                    if (code == 200) {
                        JSONArray array = json.optJSONArray("content");
                        List<FavoriteFile> list = new ArrayList<>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            RecentFile f = RecentFile.fromJson(array.optJSONObject(i),
                                    RecentBrowseFragment.this.activity);
                            list.add(f);
                        }
                        fileAdapter.setItems(list);
                        ((FileListAdapter) fileAdapter).regroup();
                        refreshCount();
                    }
                }
            }));
        } else {
            // Local records stored under the user "guest" are wrapped as RecentFile so click
            // handling can treat both sources the same way.
            List<FavoriteFile> list = FavoriteFile.listByUser("guest");
            List<FavoriteFile> result = new ArrayList<>(list.size());
            for (FavoriteFile f : list) {
                result.add(RecentFile.fromFavorite(f, activity));
            }
            fileAdapter.setItems(result);
            refreshCount();
        }
    }

    @Override
    public void refreshCount() {
        // An empty list closes the bottom bar; the adapter is notified in either case.
        if (fileAdapter.getItems().size() == 0) {
            closeBottomBar();
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void initData() {
        dataLoader.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs only outside guest mode, so guests get no pushed items.
        if (!permissionChecker.isGuestMode()) {
            dataLoader.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dataLoader.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataLoader.release();
    }

    @Override
    public void onPending(FavoriteFile newItem) {
        // The adapter exists only after initViews, so an early push is dropped rather than added.
        if (fileAdapter != null) {
            fileAdapter.addItem(newItem);
        }
        refreshCount();
    }

    @Override
    public void onDelete() {
        // Removes every item currently selected in the adapter.
        removeItems(fileAdapter.getSelectedItems());
    }

    private void removeItems(final ArrayList<FavoriteFile> array) {
        // An empty selection returns before any logging or server request.
        if (array.isEmpty()) {
            return;
        }
        long[] ids = new long[array.size()];
        int idx = 0;
        // Each item has its local record removed and leaves the adapter at once. Only RecentFile
        // items contribute an id, so slots for other items stay 0; for example, three items with
        // two RecentFiles give ids {r1, r2, 0}.
        for (FavoriteFile remove : array) {
            remove.removeRecord();
            fileAdapter.removeItem(remove);
            if (remove instanceof RecentFile) {
                RecentFile f = (RecentFile) remove;
                ids[idx++] = f.getRecentId();
            }
        }
        refreshCount();

        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_colllist_cancelcoll), getString(R.string.content_file));

        // The server response is ignored; the local removal above stands whatever the outcome.
        AsyncOperationEngine.execute(new BatchFetchTask(ids, new BatchFetchTask.ArrayCallback() {
            @Override
            public void onResult(int code, JSONObject json) {
            }
        }));
    }

    /**
     * Removing one item reuses the batch path with a single-element list.
     */
    @Override
    public void onFileSelected(FavoriteFile item) {
        ArrayList<FavoriteFile> list = new ArrayList<>();
        list.add(item);
        removeItems(list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for the more-menu request carrying data is handled; a missing type extra
        // becomes -1, which matches no branch, so nothing happens.
        if (requestCode == 4096 + 1 && data != null) {
            int type = data.getIntExtra("box_intent_pull_down_menu_type", -1);
            final FileEntity fileEntity = FileEntity.fromFavorite(selectedItem);
            if (type == 1001) {
                shareLink(fileEntity);
            } else if (type == 1002) {
                openFavoriteGroupMenu(fileEntity);
            } else if (type == 10018) {
                changeFavorite(fileEntity);
            } else if (type == 1003) {
                makeOffline(Arrays.asList(fileEntity));
            } else if (type == 1008) {
                openFileDialog(fileEntity);
            } else if (type == 10017) {
                locateInFolder(fileEntity);
            }
        }
    }
}
