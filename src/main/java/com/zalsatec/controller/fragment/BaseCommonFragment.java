/*
 * Shared base for the list pages that show recent, bookmarked and offline files. It inflates one
 * common layout and binds its list, empty state, guest-login panel and bottom selection bar. It
 * turns row slide actions, bar buttons and link-sharing callbacks into downloads, collect and
 * uncollect, share, comment and offline-cache actions. Which page is active is read from the
 * static CommonFragment.currentPage, so every instance changes behaviour with that one shared
 * value. The lifecycle fixes the order: onAttach creates the file controller before initData,
 * onViewCreated binds views and calls initViews before building the dialog helper, and onResume
 * reloads through refreshData; bar code dereferences commonFragment and, in most handlers,
 * fileAdapter without null checks, so subclasses must set both first.
 */
package com.zalsatec.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.activity.AuthActivity;
import com.zalsatec.controller.activity.CommentActivity;
import com.zalsatec.controller.activity.ConfirmLoginActivity;
import com.zalsatec.controller.activity.FileBrowserActivity;
import com.zalsatec.controller.activity.FileBrowserOfflineActivity;
import com.zalsatec.controller.activity.InvalidQRCodeActivity;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileOperationController;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.model.CacheManager;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.BottomBarListener;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.BitFlags;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.widget.CollectionBottomView;
import com.zalsatec.view.adapter.CollectionAdapter;
import com.zalsatec.view.adapter.OfflineFileAdapter;
import com.zalsatec.view.expandablelist.ActionSlideExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its own file-operation, link-action and bottom-bar listeners, so the controllers it
 * creates call straight back into these methods.
 */
public abstract class BaseCommonFragment extends BaseFragment implements FileOperationListener, LinkActionListener, BottomBarListener {
    public LDFragmentActivity activity;
    public AppContext appContext;
    public FileActionController fileOperator;
    public ActionSlideExpandableListView listView;
    public ListView sideListView;
    public RelativeLayout emptyLayout;
    public ImageView emptyIcon;
    public TextView emptyNotes;
    public RelativeLayout noNetLayout;
    /**
     * Built in onViewCreated; its only live callback is refreshList.
     */
    public FileOperationController dialogHelper;
    private RelativeLayout shareLinkLayout;
    public CommonFragment commonFragment;
    /**
     * Created in bindViews, so onActivityResult, onShare and handleBackPressed rely on the view
     * having been created first.
     */
    protected ShareLinkController linkManager;
    public RelativeLayout headerLayout;
    /**
     * Nothing in this class assigns it; the select-mode and selection helpers skip it while it is
     * null.
     */
    public OfflineFileAdapter offlineAdapter;
    public RelativeLayout guestLoginLayout;
    public RelativeLayout guestLoginBackground;
    public Button loginButton;
    public TextView guestLoginText;
    public RelativeLayout toolbarLayout;
    public FrameLayout bottomFrame;
    public CollectionBottomView bottomView;
    /**
     * Nothing in this class assigns it; setAllChecked, refreshSelection and the show/hide methods
     * tolerate null, but the bar button handlers and updateBottomButtons use it directly.
     */
    protected CollectionAdapter fileAdapter;
    /**
     * Singleton consulted for the per-user preview switch and for guest mode.
     */
    public AppPreferences permissionChecker = AppPreferences.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an LDFragmentActivity; any other host fails here with a
        // ClassCastException.
        this.activity = (LDFragmentActivity) activity;
        this.appContext = AppContext.getInstance();
        this.fileOperator = new FileActionController(this.activity, this);
        // Runs last so that the subclass's initData can already use activity, appContext and
        // fileOperator.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // bindViews looks up its ids in this layout, so a page built on this class has to keep
        // them.
        return inflater.inflate(R.layout.layout_messagefragment, container, false);
    }

    /**
     * Called from onAttach, before any view exists, so implementations cannot touch views yet.
     */
    public abstract void initData();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 9 is the code the link screens are started with. Request 16 carries a
        // scan_result string. Any other code reaches the return with nothing done.
        if (9 != requestCode) {
            if (16 == requestCode && data != null) {
                String result = data.getStringExtra("scan_result");
                JSONObject jobj;
                Log.e("SCANNER", "scan result received");
                try {
                    // A missing extra is turned into a JSONException, so it takes the same
                    // invalid-code path as malformed JSON.
                    if (result == null) {
                        throw new JSONException("scan result is null");
                    }
                    jobj = new JSONObject(result);
                } catch (JSONException e) {
                    Intent intent = new Intent(activity, InvalidQRCodeActivity.class);
                    activity.startActivity(intent);
                    e.printStackTrace();
                    return;
                }

                // optString gives an empty string for an absent key, so a payload lacking either
                // field is rejected by the emptiness check below.
                String tfa_sid = jobj.optString("tfa_sid");
                String chlg = jobj.optString("challenge");
                if (StringUtils.isEmpty(chlg) || StringUtils.isEmpty(tfa_sid)) {
                    Intent intent = new Intent(activity, InvalidQRCodeActivity.class);
                    activity.startActivity(intent);
                } else {
                    // Both values go to the login confirmation screen, tagged with the QR-login
                    // auth type.
                    Intent intent = new Intent(activity, ConfirmLoginActivity.class);
                    intent.putExtra("authType", AppConstants.AUTH_TYPE_QR_LOGIN);
                    intent.putExtra("sid", tfa_sid);
                    intent.putExtra("challenge", chlg);
                    activity.startActivity(intent);
                }
            }
            return;
        } else if (data != null) {
            LinkInfo linkInfo = (LinkInfo) data.getSerializableExtra("box_intent_link_share_link_info");
            if (linkInfo != null) {
                linkManager.showShareLinkInfo(linkInfo);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding comes first, so the subclass's initViews sees bound views before the dialog
        // helper is built.
        bindViews(view);
        dialogHelper = new FileOperationController(activity);
        // This listener only reacts to refreshList, by reloading the list; every other
        // callback is deliberately a no-op.
        dialogHelper.setListener(new BottomBarListener() {
            public void onRefreshDone() {

            }

            public void onLinkChanged() {

            }

            @Override
            public void refreshList() {
                refreshData();
            }

            public void onNetworkChanged2() {

            }

            @Override
            public void onBottomBarShow() {

            }

            @Override
            public void onBottomBarHide() {

            }

            @Override
            public void onMore(RadioButton vid) {

            }

            @Override
            public void onShare() {

            }

            @Override
            public void onCollection() {

            }

            @Override
            public void onCancelCollection() {

            }

            @Override
            public void onCommentAction() {

            }

            public void onSelectionCleared() {

            }

            @Override
            public void onDelete() {

            }

            @Override
            public void onDownload() {

            }

            @Override
            public void onOfflineRefreshAction() {

            }

            @Override
            public void onOfflineCancelAction() {

            }

            public void onLoginStateChanged() {

            }

            public void onPermissionChanged() {

            }

            public void onDownloadStarted() {

            }

            public void onUploadStarted() {

            }

            public void onCopyProgress() {

            }

            public void onTaskFinished() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded every time the page comes back to the foreground, not only when it
        // is first shown.
        refreshData();
    }

    public void collapseActions() {
        // Closes whichever row currently has its slide actions expanded.
        this.listView.slideAdapter.collapseLastOpen();
    }

    public void previewFile(FavoriteFile favoriteFile) {
        // Checks run in this order: deleted entries first, then folders, which open in the browser
        // without the preview permission check, then the per-user preview switch, then the file's
        // own preview and download flags.
        if (favoriteFile.isDelete) {
            this.appContext.showToast(R.string.file_del_move_rename, 0);
        } else if (favoriteFile.isFolder()) {
            Intent intent = new Intent(this.activity, FileBrowserActivity.class);
            FileEntity fileEntity = FileEntity.fromFavorite(favoriteFile);
            intent.putExtra("OpenFolder", fileEntity);
            startActivity(intent);
        } else if (!this.permissionChecker.isPreviewSupport(AppContext.userId)) {
            this.appContext.showToast(R.string.preview_forbidden, 0);
        } else if (favoriteFile.isPreviewable() || favoriteFile.isDownloadable()) {
            // Non-images open through FileActionHelper with an entity for the parent folder.
            // Images go to the in-app photo viewer over the whole list.
            if (!FileTypeUtils.isImage(favoriteFile.path)) {
                FileEntity fileEntity = FileEntity.fromPath(getParentPath(favoriteFile.path), favoriteFile.pathType);
                FileActionHelper.openFavorite(this.activity, favoriteFile, fileEntity);
            } else {
                onItemMoreClick(favoriteFile);
            }
            // A subclass can return false here to keep the file out of the recent list.
            if (canPreview()) {
                FavoriteFile.addToRecent(favoriteFile);
            }
            LogUploader.reportEvent(getString(R.string.category_preview),
                    getString(R.string.action_preview_disklist),
                    getString(R.string.content_file));
        } else {
            this.appContext.showToast(R.string.no_permission_preivew, 0);
        }
    }

    /**
     * Hook that decides whether a preview is recorded as recent; it is always true in this class.
     */
    protected boolean canPreview() {
        return true;
    }

    /**
     * Takes everything before the last slash. For example, '/a/b.txt' gives index 2 and so '/a',
     * while '/b.txt' gives index 0 and so '/'. The path is expected to contain a slash.
     */
    private String getParentPath(String folderPath) {
        int index = folderPath.lastIndexOf("/");
        if (index == 0) {
            return "/";
        }
        return folderPath.substring(0, index);
    }

    public static boolean isBookmarkMode() {
        // All three mode checks read the same static index, so at most one is true: 0 is recent, 1
        // offline and 2 bookmark. Any other value matches none of them.
        return CommonFragment.currentPage == 2;
    }

    public static boolean isRecentMode() {
        return CommonFragment.currentPage == 0;
    }

    public static boolean isOfflineMode() {
        return CommonFragment.currentPage == 1;
    }

    private void onItemMoreClick(FavoriteFile favoriteFile) {
        // Scans the adapter's list for an entry with the same path and hands the list to
        // FileSelectionHolder with that index, so the viewer opens on this file. If no path
        // matches, the index stays 0 and the viewer starts at the first item.
        if (favoriteFile.isPreviewable()) {
            ArrayList<FileEntity> fileEntityArrayList = this.fileAdapter.getFileInfoList();
            int position = 0;
            for (int i = 0; i < fileEntityArrayList.size(); i++) {
                if (fileEntityArrayList.get(i).path.equals(favoriteFile.path)) {
                    position = i;
                    break;
                }
            }
            FileSelectionHolder.setSelection(fileEntityArrayList, position);
            Intent intent = new Intent(this.activity, PreviewPhotoActivity.class);
            startActivity(intent);
            return;
        }
        this.appContext.showToast(R.string.no_permission_preivew, 0);
    }

    /**
     * Sets the check flag on every row of both adapters. Only the file adapter's branch then
     * recomputes the bar buttons.
     */
    public void setAllChecked(boolean isChecked) {
        if (this.fileAdapter != null) {
            List<FavoriteFile> list = this.fileAdapter.getItems();
            for (FavoriteFile re : list) {
                re.isFlagged = isChecked;
            }
            this.fileAdapter.notifyDataSetChanged();
            updateBottomButtons();
        }
        if (this.offlineAdapter != null) {
            List<CacheManager> list2 = this.offlineAdapter.getItems();
            for (CacheManager re2 : list2) {
                re2.selected = isChecked;
            }
            this.offlineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * selectMode is flipped, not set, so show and hide must alternate for it to match the bar's
     * visibility.
     */
    @Override
    public void onBottomBarShow() {
        if (this.fileAdapter != null) {
            this.fileAdapter.selectMode = !this.fileAdapter.selectMode;
        }
        if (this.offlineAdapter != null) {
            this.offlineAdapter.selectMode = !this.offlineAdapter.selectMode;
        }
        bottomFrame.setVisibility(View.VISIBLE);
        // The cancel label depends on the page: recent and bookmark each get their own text, and
        // the offline page keeps whatever was set before.
        if (isRecentMode()) {
            bottomView.setCancelText(activity.getString(R.string.file_attention));
        } else if (isBookmarkMode()) {
            bottomView.setCancelText(activity.getString(R.string.file_dis_attention));
        }
        this.commonFragment.selectAllBox.setVisibility(View.VISIBLE);
        this.commonFragment.headerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBottomBarHide() {
        if (this.fileAdapter != null) {
            this.fileAdapter.selectMode = !this.fileAdapter.selectMode;
        }
        if (this.offlineAdapter != null) {
            this.offlineAdapter.selectMode = !this.offlineAdapter.selectMode;
        }
        bottomFrame.setVisibility(View.GONE);
        this.commonFragment.selectAllBox.setVisibility(View.GONE);
        // Guests never get the header back.
        if (!this.permissionChecker.isGuestMode()) {
            this.commonFragment.headerLayout.setVisibility(View.VISIBLE);
        }
        // Resets the selection through refreshSelection, which also updates the offline buttons
        // and the count.
        this.refreshSelection(false);
    }

    /**
     * Passes the flag to both adapters' selectAll. It enables offline refresh and cancel only when
     * at least one item is selected and none of them is a folder. For example, two files enable
     * both buttons, and a file plus a folder disables both.
     */
    public void refreshSelection(boolean clear) {
        if (this.fileAdapter != null) {
            this.fileAdapter.selectAll(clear);
        }
        if (this.offlineAdapter != null) {
            this.offlineAdapter.selectAll(clear);
            if (this.offlineAdapter.hasFolderSelected() || this.offlineAdapter.getSelectedCount() == 0) {
                bottomView.setEnableRefreshOffline(false);
                bottomView.setEnableCancelOffline(false);
            } else {
                bottomView.setEnableRefreshOffline(true);
                bottomView.setEnableCancelOffline(true);
            }
        }
        this.refreshCount();
    }

    @Override
    public void onMore(RadioButton vid) {
    }

    /**
     * Returns true only when the bar was open and is now closed, which lets back handling consume
     * the key. Closing also restores the activity's bottom bar and unticks select-all.
     */
    public boolean closeBottomBar() {
        if (bottomView != null && bottomView.isOpened()) {
            bottomView.close();
            this.activity.showBottomBar();
            commonFragment.selectAllBox.setChecked(false);
            return true;
        }
        return false;
    }

    @Override
    public void onCollection() {
        ArrayList<FavoriteFile> checkedFiles = this.fileAdapter.getSelectedItems();
        // An empty selection returns before the analytics event, so nothing is logged.
        if (checkedFiles.isEmpty()) {
            return;
        }
        onFilesChecked(checkedFiles);
        LogUploader.reportEvent(getString(R.string.category_collection),
                getString(R.string.action_long_filelist_collection),
                getString(R.string.content_file));
    }

    private void onFilesChecked(List<FavoriteFile> checkedFiles) {
        for (final FavoriteFile checkedFile : checkedFiles) {
            // Files that are already collected are skipped, so no request is sent for them.
            if (checkedFile.collection == 1) {
                continue;
            }
            final FileEntity fileEntity = FileEntity.fromFavorite(checkedFile);
            // On success the local record is marked collected, given the id of the returned
            // entity, and saved. The count and the bar buttons are then recomputed once for each
            // file collected.
            this.fileOperator.collect(fileEntity, new FileActionController.FileCollectListener() {
                @Override
                public void onCollected(FileEntity value) {
                    checkedFile.collection = 1;
                    checkedFile.onlineId = value.id;
                    checkedFile.saveOrUpdate();
                    refreshCount();
                    updateBottomButtons();
                }
            });
        }
    }

    /**
     * Does nothing here. The bar button and the row slide action both route uncollecting through
     * this method, so only a subclass override removes anything.
     */
    public void cancelCollection(List<FavoriteFile> fileEntityArrayList) {
    }

    public void onRefreshDone() {

    }

    @Override
    public void onCancelCollection() {
        ArrayList<FavoriteFile> checkedFiles = this.fileAdapter.getSelectedItems();
        if (checkedFiles.isEmpty()) {
            return;
        }
        cancelCollection(checkedFiles);
        LogUploader.reportEvent(getString(R.string.category_collection),
                getString(R.string.action_long_colllist_cancelcoll),
                getString(R.string.content_file));
    }

    @Override
    public void onShare() {
        ArrayList<FavoriteFile> checkedFiles = this.fileAdapter.getSelectedItems();
        if (checkedFiles.isEmpty()) {
            return;
        }
        // Only the first selected file is shared; updateBottomButtons enables share only when
        // exactly one file is selected.
        FileEntity entity = FileEntity.fromFavorite(checkedFiles.get(0));
        this.linkManager.tryShare(entity);
        if (isBookmarkMode()) {
            StatReporter.reportCommonUseHit("book_mark_share");
        }
        if (isRecentMode()) {
            StatReporter.reportCommonUseHit("recent_share");
        }
    }

    @Override
    public void onDownload() {
        // The batch-download stat is recorded before the empty check, so it counts even when
        // nothing is selected.
        MessageUtil.statBatchDownload();
        ArrayList<FavoriteFile> checkedFiles = this.fileAdapter.getSelectedItems();
        if (checkedFiles.isEmpty()) {
            return;
        }
        this.fileOperator.downloadFiles(checkedFiles);
    }

    @Override
    public void onCommentAction() {
        ArrayList<FavoriteFile> checkedFiles = this.fileAdapter.getSelectedItems();
        if (checkedFiles.isEmpty()) {
            return;
        }
        // As with share, only the first selected file is used.
        FileEntity entity = FileEntity.fromFavorite(checkedFiles.get(0));
        Intent intent = new Intent(this.activity, CommentActivity.class);
        intent.putExtra("currentFile", entity);
        startActivity(intent);
    }

    @Override
    public void onOfflineRefreshAction() {
        MessageUtil.statBatchDownload();
        // Re-downloads every selected cached item, then closes the bar.
        ArrayList<CacheManager> fileCheckedList = this.offlineAdapter.getSelectedItems();
        this.fileOperator.downloadFiles2(fileCheckedList);
        closeBottomBar();
    }

    @Override
    public void onOfflineCancelAction() {
        ArrayList<CacheManager> fileCheckedList = this.offlineAdapter.getSelectedItems();
        // Each item's local copy is deleted asynchronously, its record removed and its row taken
        // out of the adapter. The count is refreshed once afterwards.
        for (CacheManager cacheManager : fileCheckedList) {
            FileActionController.deleteFileAsync(new File(cacheManager.localPath));
            cacheManager.delete();
            this.offlineAdapter.removeItem(cacheManager);
        }
        refreshCount();
        closeBottomBar();
        Toast.makeText(this.activity, R.string.info_canceloffline, Toast.LENGTH_SHORT).show();
    }

    /**
     * Recomputes the select-all box and every bar button from the current selection. The box is
     * ticked when the selected count equals the adapter count, which also holds for an empty list
     * (0 == 0).
     */
    public void updateBottomButtons() {
        List<FavoriteFile> fileCheckedList = this.fileAdapter.getSelectedItems();
        if (fileCheckedList.size() == this.fileAdapter.getCount()) {
            this.commonFragment.selectAllBox.setChecked(true);
        } else {
            this.commonFragment.selectAllBox.setChecked(false);
        }
        if (fileCheckedList.isEmpty()) {
            this.bottomView.setEnableDelete(false);
            this.bottomView.setEnableShare(false);
            this.bottomView.setEnableDownload(false);
            this.bottomView.setEnableFavorite(false);
            this.bottomView.setEnableComment(false);;
        } else {
            // 先初始化一个所有按钮都可用的权限 然后与选中文件的权限依次做与操作 最后得出这组选中文件的总权限
            int flag = 0xFFFF;
            // isCollection stays true only if no selected file has collection 0. existDeletedFile
            // and recentFile become true as soon as any one file matches.
            boolean isCollection = true;
            boolean existDeletedFile = false;
            boolean recentFile = false;
            for (FavoriteFile entity : fileCheckedList) {
                // For example, two files with permissions 0x0F and 0x0C give 0xFFFF & 0x0F & 0x0C
                // = 0x0C. A bit survives only if every selected file has it.
                flag = flag & entity.getPermission();
                if (entity.isDelete) {
                    existDeletedFile = true;
                }
                if (entity.collection == 0) {
                    isCollection = false;
                }
                if (entity.recentFileType == 1) {
                    recentFile = true;
                }
            }

            // A selection containing any recent-type entry allows only delete, and the collection
            // state shown is left unchanged.
            if (recentFile) {
                this.bottomView.setEnableDelete(true);
                this.bottomView.setEnableShare(false);
                this.bottomView.setEnableDownload(false);
                this.bottomView.setEnableFavorite(false);
                this.bottomView.setEnableComment(false);;
            } else {
                // 根据该与后的权限设置按钮是否可用
                // delete
                if (BitFlags.canDelete(flag) && !existDeletedFile) {
                    // Even with permission, delete is offered only for a single file on the
                    // bookmark page.
                    if ((isBookmarkMode() && fileCheckedList.size() == 1)) {
                        this.bottomView.setEnableDelete(true);
                    } else {
                        this.bottomView.setEnableDelete(false);
                    }
                } else {
                    this.bottomView.setEnableDelete(false);
                }
                // recent
                if (isRecentMode()) {
                    // On the recent page delete is always enabled, overriding the permission and
                    // deleted-file checks above.
                    this.bottomView.setEnableDelete(true);
                }

                // download
                if (BitFlags.canDownload(flag) && !existDeletedFile) {
                    // Download needs the permission and no deleted file, plus either the recent
                    // page or a single bookmark.
                    if ((isBookmarkMode() && fileCheckedList.size() == 1) || (isRecentMode())) {
                        this.bottomView.setEnableDownload(true);
                    } else {
                        this.bottomView.setEnableDownload(false);
                    }
                } else {
                    this.bottomView.setEnableDownload(false);
                }
                // share
                if (fileCheckedList.size() == 1 && BitFlags.canShare(flag) && !existDeletedFile) {
                    this.bottomView.setEnableShare(true);
                } else {
                    this.bottomView.setEnableShare(false);
                }

                // comment
                if (fileCheckedList.size() == 1 && !existDeletedFile && fileCheckedList.get(0).pathType.equals("ent") && !fileCheckedList.get(0).isDir) {
                    this.bottomView.setEnableComment(true);
                } else {
                    this.bottomView.setEnableComment(false);
                }

                // favorite
                if (!isCollection && fileCheckedList.size() > 1) {
                    this.bottomView.setEnableFavorite(false);
                } else {
                    this.bottomView.setEnableFavorite(true);
                }

                this.bottomView.setCollectionState(isCollection);
            }
        }
    }

    private void bindViews(View view) {
        this.listView = (ActionSlideExpandableListView) view.findViewById(R.id.message_listview);
        this.emptyLayout = (RelativeLayout) view.findViewById(R.id.current_list_null);
        // The empty layout is shown automatically whenever the adapter has no rows.
        this.listView.setEmptyView(emptyLayout);
        this.emptyIcon = (ImageView) view.findViewById(R.id.iv_emptyview_icon);
        this.emptyNotes = (TextView) view.findViewById(R.id.tv_notes_null);

        this.bottomFrame = (FrameLayout) view.findViewById(R.id.frame_disk_bottom);
        this.bottomView = (CollectionBottomView) view.findViewById(R.id.collection_bottom);
        // Bar button presses come back to this fragment's BottomBarListener methods.
        this.bottomView.setOnStatusListener(this);

        this.shareLinkLayout = (RelativeLayout) view.findViewById(R.id.rel_share_link_view);
        this.guestLoginLayout = (RelativeLayout) view.findViewById(R.id.rel_guest_login);
        this.guestLoginBackground = (RelativeLayout) view.findViewById(R.id.rel_guest_login_bg);
        this.loginButton = (Button) view.findViewById(R.id.btn_login);
        this.guestLoginText = (TextView) view.findViewById(R.id.tv_guest_login_text);
        this.noNetLayout = (RelativeLayout) view.findViewById(R.id.rel_no_net);
        // The link controller shows its menus inside the share-link panel and reports link actions
        // back to this fragment.
        this.linkManager = new ShareLinkController(this.activity, shareLinkLayout);
        this.linkManager.setListener(this);

        // Subclass setup runs after the shared views and linkManager exist, but before the list
        // listeners are attached.
        initViews(view);

        this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseCommonFragment.this.onListItemClick(parent, view, position, id);
            }
        });

        this.listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Open slide actions are collapsed before the subclass handles the long press.
                // Returning true stops a normal click from firing as well.
                BaseCommonFragment.this.collapseActions();
                BaseCommonFragment.this.onListItemLongClick(parent, view, position, id);
                return true;
            }
        });

        this.listView.setOnSlideActionListener(new ActionSlideExpandableListView.SlideActionListener() {
            @Override
            public void onSlideAction(View parent, View view, int position) {
                // Recent and bookmark rows come from fileAdapter and offline rows from
                // offlineAdapter; on any other page a slide action does nothing.
                if (isBookmarkMode() || isRecentMode()) {
                    // 最近按钮处理
                    final FavoriteFile entity = (FavoriteFile) fileAdapter.getItem(position);
                    if (view.getId() == R.id.folder_show_bottom_download) {
                        downloadFile(entity);

                        // 最近-下载
                        MessageUtil.statSingleDownload();
                    } else if (view.getId() == R.id.folder_show_bottom_collection) {
                        // On the bookmark page this button always uncollects. On the recent page
                        // it toggles according to the file's collection flag.
                        if (isBookmarkMode()) {
                            cancelCollectionFile(entity);
                        } else if (entity.collection == 1) {
                            cancelCollectionFile(entity);
                        } else {
                            collectFile(entity);
                        }


                    } else if (view.getId() == R.id.folder_show_bottom_delete) {
                        // Row delete is handed to onFileSelected, which does nothing unless a
                        // subclass overrides it.
                        collapseActions();
                        onFileSelected(entity);
                    } else if (view.getId() == R.id.folder_show_bottom_share) {
                        FileEntity entity2 = FileEntity.fromFavorite(entity);
                        linkManager.tryShare(entity2);

                        MessageUtil.statShare();

                        if (isBookmarkMode()) {
                            StatReporter.reportCommonUseHit("book_mark_share");
                        }
                        if (isRecentMode()) {
                            StatReporter.reportCommonUseHit("recent_share");
                        }
                    } else if (view.getId() == R.id.folder_show_bottom_comment) {
                        FileEntity entity3 = FileEntity.fromFavorite(entity);
                        Intent intent = new Intent(activity, CommentActivity.class);
                        intent.putExtra("currentFile", entity3);
                        startActivity(intent);
                    }
                } else if (isOfflineMode()) {
                    final CacheManager cacheManager = (CacheManager) offlineAdapter.getItem(position);
                    //打开离线列表的文件
                    if (view.getId() == R.id.folder_show_bottom_open) {
                        openOfflineFile(cacheManager);
                        //重新获取离线文件，
                    } else if (view.getId() == R.id.folder_show_bottom_updateoffline) {
                        MessageUtil.statSingleDownload();
                        FileEntity entity = FileEntity.fromOffline(cacheManager);
                        // Refresh goes through openFile with an entity built from the cache
                        // record.
                        fileOperator.openFile(entity);
                        collapseActions();
                        //取消离线
                    } else if (view.getId() == R.id.folder_show_bottom_canceloffline) {
                        // Cancel removes the record and the local copy, then removes the row by
                        // its position and shows a confirmation toast.
                        cacheManager.delete();
                        FileActionController.deleteFileAsync(new File(cacheManager.localPath));
                        offlineAdapter.removeItemAt(position);
                        offlineAdapter.notifyDataSetChanged();
                        collapseActions();
                        Toast.makeText(activity, R.string.info_canceloffline, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }, R.id.folder_show_bottom_download, R.id.folder_show_bottom_collection, R.id.folder_show_bottom_delete, R.id.folder_show_bottom_share, R.id.folder_show_bottom_comment, R.id.folder_show_bottom_open, R.id.folder_show_bottom_updateoffline, R.id.folder_show_bottom_canceloffline);

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests sign in through the auth screen.
                Intent intent = new Intent(activity, AuthActivity.class);
                startActivity(intent);
            }
        });
    }

    public void setCommonFragment(CommonFragment commonFragment) {
        this.commonFragment = commonFragment;
    }

    /**
     * Back first dismisses any open link menu, then closes the selection bar, and only when
     * neither was open asks the activity to finish the app.
     */
    public void handleBackPressed() {
        if (this.linkManager.isMenuShowing()) {
            this.linkManager.dismissMenus();
            return;
        }
        if (!closeBottomBar()) {
            activity.onFinishApp();
        }
    }

    public void downloadFile(FavoriteFile entity) {
        // The single-file wrappers reuse the batch paths, so a row action behaves like a one-item
        // selection.
        List<FavoriteFile> downloadList = new ArrayList<>();
        downloadList.add(entity);
        this.fileOperator.downloadFiles(downloadList);
    }

    public void cancelCollectionFile(final FavoriteFile entity) {
        List<FavoriteFile> list = new ArrayList<>();
        list.add(entity);
        cancelCollection(list);
        LogUploader.reportEvent(getString(R.string.category_collection),
                getString(R.string.action_long_colllist_cancelcoll),
                getString(R.string.content_file));
    }

    public void collectFile(FavoriteFile entity) {
        List<FavoriteFile> list = new ArrayList<>();
        list.add(entity);
        onFilesChecked(list);
        LogUploader.reportEvent(getString(R.string.category_collection),
                getString(R.string.action_long_filelist_collection),
                getString(R.string.content_file));
    }

    @Override
    public void onCreateCommonLink(FileEntity entity) {
        Intent intent = new Intent(this.activity, ShareLinkActivity.class);
        intent.putExtra("FileToShare", entity);
        intent.putExtra("box_intent_link_new_link", true);
        // Opened with request code 9 so that onActivityResult can show the resulting link info.
        startActivityForResult(intent, 9);
    }

    @Override
    public void onCreateSecurityLink(FileEntity entity) {
        Intent intent = new Intent(this.activity, ShareSecurityLinkActivity.class);
        intent.putExtra("FileToShare", entity);
        intent.putExtra("box_intent_link_new_link", true);
        startActivityForResult(intent, 9);
    }

    @Override
    public void onHistoryLink(FileEntity entity) {
        Intent intent = new Intent(this.activity, LinkHistoryActivity.class);
        intent.putExtra("box_intent_link_history_file", entity);
        startActivity(intent);
    }

    @Override
    public void toLinkInfo(LinkInfo linkInfo) {
        Intent intent;
        // Security 0 opens the plain link screen and any other value opens the secured one. Either
        // way the existing link is reopened, not a new one created.
        if (linkInfo.security == 0) {
            intent = new Intent(this.activity, ShareLinkActivity.class);
        } else {
            intent = new Intent(this.activity, ShareSecurityLinkActivity.class);
        }
        intent.putExtra("FileToShare", linkInfo.file);
        intent.putExtra("box_intent_link_new_link", false);
        startActivityForResult(intent, 9);
    }

    @Override
    public void refreshList() {
        refreshData();
    }

    protected void openOfflineFile(CacheManager cacheManager) {
        File file = new File(cacheManager.localPath);
        // A missing local copy makes this return silently, with no message.
        if (!file.exists()) {
            return;
        }
        if (cacheManager.isFolder) {
            Intent intent = new Intent(this.activity, FileBrowserOfflineActivity.class);
            intent.putExtra("path", cacheManager.path);
            intent.putExtra("pathType", cacheManager.pathType);
            this.activity.startActivity(intent);
        } else if (!FileTypeUtils.isSupported(this.activity, file.getPath())) {
            Toast.makeText(this.activity, R.string.file_format_not_support, Toast.LENGTH_SHORT).show();
        } else if (FileTypeUtils.isPreviewable(cacheManager.name)) {
            FileEntity entity = FileEntity.fromOffline(cacheManager);
            entity.previewMode = 5;
            FileActionHelper.openFile(activity, entity, true);
        } else {
            FileActionHelper.openWithExternalApp(this.activity, file);
        }
    }

    public void onNetworkChanged2() {
    }

    @Override
    public void onCreateFolderSucceeded(FileEntity entity) {
    }

    @Override
    public void onCopyFilesSucceeded() {
    }

    @Override
    public void onCopyFilesFinished() {
    }

    @Override
    public void onMoveFilesSucceeded(List<FileEntity> list) {
    }

    @Override
    public void onMoveFilesFinished() {
    }

    @Override
    public void onFileDeleted(List<FileEntity> list) {
        // After a deletion the list reloads and the bar closes.
        refreshData();
        closeBottomBar();
    }

    @Override
    public void onOfflineFileDeleted(FileEntity entity) {
    }

    @Override
    public void finishBottomButtonDisplaying() {
        this.activity.showBottomBar();
        this.commonFragment.showHeaderViews();
        closeBottomBar();
    }

    @Override
    public void startBottomButtonToDisplay() {
        this.activity.hideBottomBar();
        this.commonFragment.hideHeaderViews();
    }

    @Override
    public void onDestroyView() {
        // Resetting select mode to false lets the toggles in onBottomBarShow and onBottomBarHide
        // start from off when the view is rebuilt.
        super.onDestroyView();
        if (this.fileAdapter != null) {
            this.fileAdapter.selectMode = false;
        }
        if (this.offlineAdapter != null) {
            this.offlineAdapter.selectMode = false;
        }
    }

    public void onShow() {
    }

    public void onLoginStateChanged() {

    }

    public void onPermissionChanged() {

    }

    public void onDownloadStarted() {

    }

    public void onUploadStarted() {

    }

    public void onCopyProgress() {

    }

    public void onTaskFinished() {

    }

    public void onLinkChanged() {

    }

    public abstract void onListItemLongClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Called from onResume, refreshList, the dialog helper's refresh callback and onFileDeleted.
     */
    public abstract void refreshData();

    public abstract void initViews(View view);

    public abstract void onListItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Called after selection changes, successful collects and offline removals.
     */
    public abstract void refreshCount();

    /**
     * Delete hook for a single file, reached from the row delete action and, for each selected
     * file, from onDelete; it does nothing in this class.
     */
    public void onFileSelected(FavoriteFile entity) {

    }

    /** The bar's delete button: each selected file goes to the same hook as a row's delete action. */
    @Override
    public void onDelete() {
        for (FavoriteFile entity : this.fileAdapter.getSelectedItems()) {
            onFileSelected(entity);
        }
    }

    public void onSelectionCleared() {
        // Resets the selection the same way hiding the bar does.
        refreshSelection(false);
    }
}
