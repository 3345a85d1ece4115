/*
 * Shows one recent-access record as a paged grid of images, with a browse mode (mode 1) and a
 * select mode (mode 2). Pages of 30 are fetched with FetchTask when the layout asks for more, and
 * the page counter advances only on a 200. In browse mode a tap opens the photo preview over all
 * loaded items. In select mode taps toggle items, and the bottom bar acts on the selection. When
 * exactly one item is selected, it becomes currentFile and drives collect, comment, delete and
 * share. Share links go through ShareLinkController, and linked activities report back with
 * request code 9.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder;

import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.controller.activity.link.LinkHistoryActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.controller.activity.link.ShareSecurityLinkActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.controller.file.ShareLinkController;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.RecentFile;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.model.link.LinkInfo;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.listener2.LinkActionListener;
import com.zalsatec.api.file.FetchTask;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.image.ImageLoader;
import com.zalsatec.view.adapter.MediaGridAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentImageAcivity extends BaseKickActivity implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate, LinkActionListener {
    /**
     * Id of the recent record whose images are listed. It defaults to -1 when the intent has no
     * extra.
     */
    private long recentId;
    private String accessTime;
    private TextView titleView;

    private ImageView backButton;

    /**
     * 浏览状态下，显示"多选"按钮
     */
    private TextView selectModeButton;

    private TextView browseModeButton;

    /**
     * 选择状态下，显示"全选"按钮和"取消全选"按钮
     */
    private RelativeLayout selectAllLayout;
    private TextView selectAllButton;
    private TextView deselectAllButton;

    private BGARefreshLayout refreshLayout;

    private GridView gridView;

    private MediaGridAdapter fileAdapter;

    private LinearLayout bottomBar;
    private ImageView downloadButton;
    private ImageView commentButton;
    private ImageView collectionButton;
    private ImageView deleteButton;
    private ImageView shareButton;

    private ShareLinkController shareLinkHelper;
    private FileActionController fileOperator;

    /**
     * Built from the single selected item by updateCollectionState, and null when zero or several
     * items are selected.
     */
    private FileEntity currentFile;

    /**
     * Index of the next page to fetch. It starts at 0 and is incremented after each successful
     * load.
     */
    private int page = 0;
    /**
     * Set from the server's has_more flag. Once false, load-more requests stop.
     */
    private boolean hasMore = true;

    /**
     * 1 is browse mode and 2 is select mode. setMode keeps the visible controls and the adapter's
     * selection mode in line with this value.
     */
    private int mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_recent_image_list);

        recentId = getIntent().getLongExtra("recent_id", -1);
        accessTime = getIntent().getStringExtra("access_time");

        // initViews must run before setMode, because setMode uses fileAdapter, which initViews
        // creates. initViews also starts the first page load.
        initViews();

        if (!TextUtils.isEmpty(accessTime)) {
            // Only the first 10 characters are shown as the title. For example, a 19-character
            // value keeps characters 0 to 9, and anything shorter is shown whole.
            if (accessTime.length() >= 10) {
                String time = accessTime.substring(0, 10);
                titleView.setText(time);
            } else {
                titleView.setText(accessTime);
            }
        }

        //默认是浏览状态
        setMode(1);

        ViewGroup anchorView = (ViewGroup) findViewById(R.id.rel_share_link_view);
        shareLinkHelper = new ShareLinkController(this, anchorView);
        shareLinkHelper.setListener(this);

        // The delete callback is the only one acted on: it removes the deleted files from the grid
        // and redraws it.
        fileOperator = new FileActionController(this, new FileOperationListener() {

            @Override
            public void onCopyFilesSucceeded() {

            }

            @Override
            public void onFileDeleted(List<FileEntity> files) {
                fileAdapter.removeFiles(files);
                fileAdapter.notifyDataSetChanged();
            }

            @Override
            public void onOfflineFileDeleted(FileEntity entry) {

            }

            @Override
            public void onCreateFolderSucceeded(FileEntity newFolderEntry) {

            }

            @Override
            public void onMoveFilesSucceeded(List<FileEntity> result) {

            }

            @Override
            public void onCopyFilesFinished() {

            }

            @Override
            public void onMoveFilesFinished() {

            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tv_browse_mode:
                setMode(1);
                break;
            case R.id.tv_select_mode:
                setMode(2);
                break;
            case R.id.tv_select_all:
                // Selecting all also recomputes currentFile. With exactly one item loaded, this
                // can make it the current file.
                fileAdapter.setAllSelected(true);
                fileAdapter.notifyDataSetChanged();
                refreshActionState();
                updateCollectionState();
                break;
            case R.id.tv_deselect_all:
                fileAdapter.setAllSelected(false);
                fileAdapter.notifyDataSetChanged();
                refreshActionState();
                break;
            case R.id.photo_file_download:
                // Every selected item's file is passed as a FavoriteFile for download, whatever
                // the count.
                List<FavoriteFile> downloadFileList = new ArrayList<FavoriteFile>(fileAdapter.getSelectedCount());
                for (SelectableFile f : fileAdapter.getSelectedItems()) {
                    downloadFileList.add((FavoriteFile) ((MediaGridAdapter.MediaItem) f).getFile());
                }
                fileOperator.downloadFiles(downloadFileList);
                break;
            case R.id.photo_file_comment:
                Intent intent = new Intent(RecentImageAcivity.this, CommentActivity.class);
                intent.putExtra("currentFile", this.currentFile);
                startActivity(intent);
                break;
            case R.id.photo_file_collection:
                // The result is written both to currentFile and to the first selected adapter
                // item. updateCollectionState rebuilds currentFile from that item, so the item is
                // updated before the rebuild.
                if (currentFile.collected) {
                    List<FileEntity> entries = new ArrayList<FileEntity>();
                    entries.add(currentFile);
                    fileOperator.cancelCollect2(entries, new FileActionController.SimpleCompletionListener() {

                        @Override
                        public void onComplete() {
                            currentFile.collected = false;
                            currentFile.collectionCount = 0;
                            ((RecentFile) fileAdapter.getSelectedItems().get(0).getFile())
                                    .collectionCount = 0;
                            updateCollectionState();
                        }

                    });
                } else {
                    fileOperator.collect(currentFile, new FileActionController.FileCollectListener() {

                        @Override
                        public void onCollected(FileEntity file) {
                            ((RecentFile) fileAdapter.getSelectedItems().get(0).getFile())
                                    .collectionCount = file.collectionCount;
                            updateCollectionState();
                        }
                    });
                }
                break;
            case R.id.photo_file_delete:
                // The grid is updated in onFileDeleted once the delete succeeds, not here.
                fileOperator.deleteFile(currentFile);
                break;
            case R.id.photo_file_share:
                // Also sends a share notice and records a "recent_share" hit.
                shareLinkHelper.tryShare(currentFile);
                MessageUtil.notifyShare();
                StatReporter.reportCommonUseHit("recent_share");
                break;
            default:
                break;
        }
    }

    // region implements LinkActionListener

    @Override
    public void onCreateCommonLink(FileEntity fileEntry) {
        Intent newLinkIntent = new Intent(this, ShareLinkActivity.class);
        newLinkIntent.putExtra("FileToShare", fileEntry);
        newLinkIntent.putExtra("box_intent_link_new_link", true);
        // Request code 9 makes onActivityResult display the returned link info.
        this.startActivityForResult(newLinkIntent, 9);
    }

    @Override
    public void onCreateSecurityLink(FileEntity fileEntry) {

    }

    @Override
    public void onHistoryLink(FileEntity entry) {
        Intent intent = new Intent(this, LinkHistoryActivity.class);
        intent.putExtra("box_intent_link_history_file", entry);
        this.startActivity(intent);
    }

    @Override
    public void toLinkInfo(LinkInfo info) {
        Intent intent;
        // Security 0 opens the plain link screen, and any other value opens the secured link
        // screen. Both use request code 9.
        if (info.security == 0) {
            intent = new Intent(this, ShareLinkActivity.class);
        } else {
            intent = new Intent(this, ShareSecurityLinkActivity.class);
        }

        intent.putExtra("FileToShare", info.file);
        intent.putExtra("box_intent_link_new_link", false);
        this.startActivityForResult(intent, 9);
    }

    // endregion

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Starts the next page only while the server reports more. The return value tells the
        // layout whether a load is now in progress.
        if (hasMore) {
            loadRecentList();
        }
        return hasMore;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the link screens, which use code 9, are handled. A null intent or a
        // missing link info is ignored.
        if (9 == requestCode) {
            if (data != null) {
                LinkInfo linkInfo = (LinkInfo) data
                        .getSerializableExtra("box_intent_link_share_link_info");
                if (linkInfo != null) {
                    shareLinkHelper.showShareLinkInfo(linkInfo);
                }
            }
        }
    }

    private void initViews() {
        titleView = ((TextView) findViewById(R.id.title));
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);

        selectAllLayout = (RelativeLayout) findViewById(R.id.rel_selectall);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        selectAllButton = (TextView) findViewById(R.id.tv_select_all);
        selectAllButton.setOnClickListener(this);

        deselectAllButton = (TextView) findViewById(R.id.tv_deselect_all);
        deselectAllButton.setOnClickListener(this);

        selectModeButton = (TextView) findViewById(R.id.tv_select_mode);
        selectModeButton.setOnClickListener(this);

        browseModeButton = (TextView) findViewById(R.id.tv_browse_mode);
        browseModeButton.setOnClickListener(this);

        downloadButton = (ImageView) findViewById(R.id.photo_file_download);
        downloadButton.setOnClickListener(this);

        commentButton = (ImageView) findViewById(R.id.photo_file_comment);
        commentButton.setOnClickListener(this);

        collectionButton = (ImageView) findViewById(R.id.photo_file_collection);
        collectionButton.setOnClickListener(this);

        deleteButton = (ImageView) findViewById(R.id.photo_file_delete);
        deleteButton.setOnClickListener(this);

        shareButton = (ImageView) findViewById(R.id.photo_file_share);
        shareButton.setOnClickListener(this);

        refreshLayout = (BGARefreshLayout) findViewById(R.id.ll_bga_refresh);

        refreshLayout.setDelegate(this);
        // The holder has no header view and does nothing on state changes, since pull-down refresh
        // is disabled below.
        BGARefreshViewHolder refreshViewHolder = new BGARefreshViewHolder(this, true) {

            @Override
            public void changeToIdle() {
            }

            @Override
            public void changeToPullDown() {
            }

            @Override
            public View getRefreshHeaderView() {
                return null;
            }

            @Override
            public void changeToReleaseRefresh() {
            }

            @Override
            public void changeToRefreshing() {
            }

            @Override
            public void handleScale(float dragDistance, int headerRefreshingHeight) {
            }
        };
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        //只支持加载更多，不支持下拉刷新
        refreshLayout.setPullDownRefreshEnable(false);

        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaGridAdapter.MediaItem item = (MediaGridAdapter.MediaItem) fileAdapter.getFileItem(position);

                // Browse mode passes every loaded item, not only the tapped one, to
                // FileSelectionHolder along with the tapped position, so the preview can move
                // between images. Items on pages not yet loaded are left out.
                if (mode == 1) {
                    ArrayList<FileEntity> list = new ArrayList<FileEntity>(fileAdapter.getCount());
                    for (int i = 0; i < fileAdapter.getCount(); i++) {
                        RecentFile recentFile = (RecentFile) fileAdapter.getFileItem(i).getFile();
                        list.add(FileEntity.fromRecent(recentFile));
                    }
                    FileSelectionHolder.setSelection(list, position);

                    Intent intent = new Intent(RecentImageAcivity.this, PreviewPhotoActivity.class);
                    intent.putExtra("save_to_recent", false);
                    RecentImageAcivity.this.startActivity(intent);
                } else {
                    // In select mode, a tap toggles the item, then the bottom bar, the select-all
                    // buttons and currentFile are recomputed.
                    item.selected = !item.selected;
                    fileAdapter.notifyDataSetChanged();
                    refreshActionState();
                    // update collection button when selection changed
                    updateCollectionState();
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press in browse mode selects the item before switching mode. setMode(2)
                // does not clear selections, so the item stays selected.
                if (mode == 1) {
                    MediaGridAdapter.MediaItem item = (MediaGridAdapter.MediaItem) fileAdapter.getFileItem(position);
                    item.selected = true;

                    // enter manual select mode
                    setMode(2);
                    fileAdapter.notifyDataSetChanged();
                    refreshActionState();
                    // update collection button when selection changed
                    updateCollectionState();
                    return true;
                }
                // In select mode, returning false lets the click listener run and toggle the item.
                return false;
            }
        });

        // Each thumbnail is loaded from the item's file through ImageLoader.
        fileAdapter = new MediaGridAdapter(this, new MediaGridAdapter.ThumbnailBinder() {
            @Override
            public void bind(SelectableFile item, ImageView imageView) {
                FavoriteFile imageFile = (FavoriteFile) item.getFile();
                ImageLoader.loadThumbnailForItem(RecentImageAcivity.this, imageFile, 0, imageView, null);
            }
        });
        fileAdapter.setSelectionMode(false);

        gridView.setAdapter(fileAdapter);

        // Loads page 0 right away, so the grid fills without waiting for a load-more gesture.
        loadRecentList();
    }

    private void updateCollectionState() {
        // A single selection sets currentFile and picks the collect or uncollect image from its
        // collected flag. Comment is enabled only when the path type is "ent", overriding what
        // updateBottomButtons just set. Callers run this after refreshActionState.
        if (fileAdapter.getSelectedCount() == 1) {
            currentFile = FileEntity.fromFavorite((FavoriteFile) fileAdapter.getSelectedItems().get(0).getFile());
            if (currentFile.collected) {
                collectionButton.setBackground(getResources().getDrawable(R.drawable.bottom_calcel_collection_img));
            } else {
                collectionButton.setBackground(getResources().getDrawable(R.drawable.bottom_collection_img));
            }
            if (currentFile.pathType.equals("ent")) {
                commentButton.setEnabled(true);
            } else {
                commentButton.setEnabled(false);
            }
        } else {
            currentFile = null;
        }
    }

    private void setMode(int mode) {
        this.mode = mode;

        // Leaving select mode clears every selected item, so the next selection starts empty.
        // Entering select mode keeps existing selections and refreshes the bar.
        if (this.mode == 1) {
            for (SelectableFile item : fileAdapter.getSelectedItems()) {
                item.selected = false;
            }

            backButton.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.GONE);
            selectModeButton.setVisibility(View.VISIBLE);
            browseModeButton.setVisibility(View.GONE);

            bottomBar.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.VISIBLE);
            selectModeButton.setVisibility(View.GONE);
            browseModeButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            refreshActionState();
        }

        fileAdapter.setSelectionMode(this.mode == 2);
        fileAdapter.notifyDataSetChanged();
    }

    private void updateSelectAllButtons() {
        // The deselect button shows once every loaded item is selected. With an empty grid, 0
        // equals 0, so deselect is shown.
        if (fileAdapter.getSelectedCount() == fileAdapter.getCount()) {
            selectAllButton.setVisibility(View.GONE);
            deselectAllButton.setVisibility(View.VISIBLE);
        } else {
            selectAllButton.setVisibility(View.VISIBLE);
            deselectAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新底部按钮
     */
    private void updateBottomButtons() {
        // Zero selected disables every action. One selected enables download, comment, collect and
        // share. Two or more enable only download. Delete is disabled in all three cases.
        int selected = fileAdapter.getSelectedCount();
        if (selected == 0) {
            downloadButton.setEnabled(false);
            commentButton.setEnabled(false);
            collectionButton.setEnabled(false);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
        } else if (selected == 1) {
            downloadButton.setEnabled(true);
            commentButton.setEnabled(true);
            collectionButton.setEnabled(true);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(true);
        } else {
            downloadButton.setEnabled(true);
            commentButton.setEnabled(false);
            collectionButton.setEnabled(false);
            deleteButton.setEnabled(false);
            shareButton.setEnabled(false);
        }
    }

    private void refreshActionState() {
        updateBottomButtons();
        updateSelectAllButtons();
    }

    private void loadRecentList() {
        // Requests page "page" with 30 items per page. For example, the first call asks for page
        // 0, and on a 200 page becomes 1. On a non-200 the page is kept, so the next load-more
        // asks for the same page again.
        AsyncOperationEngine.execute(new FetchTask(recentId, page, 30, new FetchTask.FetchCallback() {

            @Override
            public void onResult(int returnCode, JSONObject jsonObject) {
                if (returnCode == 200) {
                    hasMore = jsonObject.optBoolean("has_more");
                    JSONArray jsonArray = jsonObject.optJSONArray("content");
                    // Assumes "content" is present on every 200 response. A missing array throws
                    // here and skips refreshLayout.endLoadingMore().
                    List<MediaGridAdapter.MediaItem> photoList = new ArrayList<MediaGridAdapter.MediaItem>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        MediaGridAdapter.MediaItem photoItem = parseItem(object);
                        photoList.add(photoItem);
                    }

                    page++;
                    fileAdapter.addItems((Collection) photoList);
                    fileAdapter.notifyDataSetChanged();
                }
                // Ends the layout's loading state whether or not the load succeeded, so further
                // load-more gestures are accepted.
                refreshLayout.endLoadingMore();
            }
        }));
    }

    private MediaGridAdapter.MediaItem parseItem(JSONObject json) {
        // Wraps the parsed RecentFile in a MediaItem and attaches it with setFile, which is where
        // the click and download handlers read it back.
        RecentFile image = RecentFile.fromJson(json, this);
        MediaGridAdapter.MediaItem photoItem = new MediaGridAdapter.MediaItem(image.favorite, 1);
        photoItem.setFile(image);
        return photoItem;
    }

    @Override
    public void startBottomButtonToDisplay() {

    }

    @Override
    public void finishBottomButtonDisplaying() {

    }
}
