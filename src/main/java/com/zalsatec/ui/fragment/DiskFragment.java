/*
 * Runs the cloud-drive file list screen. It shows one remote folder at a time, tracks which
 * entries are selected, and drives move, copy, delete, rename, share, download, favorite and
 * upload actions on them through ApiClient calls and helper listener objects that receive this
 * fragment. Navigation goes through loadDirectory. It cancels the previous request, then fills the
 * list from the server with requestFileList or through the async FileListTask, and then starts the
 * sync service. Selection changes feed updateSelectionState, which ANDs the selected entries'
 * access modes to decide the state of the bottom actions. The permissionMask, sharePassword,
 * shareExpireDate and shareEnabled fields carry share settings between the share dialogs. Views
 * are bound in onViewCreated, and only then does onActivityCreated load the root folder, so this
 * lifecycle order must hold.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.listener.OnStatusListener;
import com.zalsatec.models.EditFile;
import com.zalsatec.models.Favorite;
import com.zalsatec.models.FileEntity;
import com.zalsatec.models.ShareApp;
import com.zalsatec.models.SortType;
import com.zalsatec.service.SyncDeltaService;
import com.zalsatec.util.LogUploader;
import com.zalsatec.tools.FileChecksum;
import com.zalsatec.tools.SizeFormatter;
import com.zalsatec.tools.net.ApiClient;
import com.zalsatec.trans.TaskInfo;
import com.zalsatec.trans.TaskListener;
import com.zalsatec.trans.TransferDirection;
import com.zalsatec.ui.ChoseSdCardOrMemoryActivity;
import com.zalsatec.ui.FragmentCallback;
import com.zalsatec.ui.MainActivity;
import com.zalsatec.ui.MediaListActivity;
import com.zalsatec.ui.MoveOrCopyPositionActivity;
import com.zalsatec.ui.RefreshListView;
import com.zalsatec.ui.SearchActivity;
import com.zalsatec.ui.SortSettingsActivity;
import com.zalsatec.ui.TakePictureActivity;
import com.zalsatec.util.CommonUtils;
import com.zalsatec.util.ConfigManager;
import com.zalsatec.util.PermissionUtils;
import com.zalsatec.util.StringUtils;
import com.zalsatec.widget.AlertDialogBuilder;
import com.zalsatec.widget.CustomDialog;
import com.zalsatec.widget.DialogBuilder;
import com.zalsatec.widget.DiskPreviewPhotoWidget;
import com.zalsatec.widget.EmptyView;
import com.zalsatec.widget.FileActionMenu;
import com.zalsatec.widget.InputDialog;
import com.zalsatec.widget.InputDialogBuilder;
import com.zalsatec.widget.LongPressShowBottomView;
import com.zalsatec.widget.MenuDialog;
import com.zalsatec.widget.MoreActionMenu;
import com.zalsatec.widget.OptionDialog;
import com.zalsatec.widget.OptionDialogBuilder;
import com.zalsatec.widget.ProgressDialog;
import com.zalsatec.widget.SelectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 网盘文件列表界面Fragment
 */
public class DiskFragment extends Fragment implements DialogInterface.OnCancelListener, View.OnClickListener, OnStatusListener, TaskListener, FragmentCallback {
    // 可读
    static int permRead = 0x04;

    //	 可写
    static int permWrite = 0x08;

    // 可预览
    static int permPreview = 0x02;

    /**
     * Created in onAttach, registered with the activity in onActivityCreated and unregistered in
     * onDestroy, so one listener lives for the whole fragment instance.
     */
    private ActivityListener activityListener;

    /**
     * Set in onAttach by casting the host activity, so the host must be a MainActivity. The
     * dialogs, toasts, intents and runOnUiThread calls in this class all use it.
     */
    MainActivity mainActivity;

    /**
     * Created in initListView. It holds the rows, the current selection and the editMode flag that
     * enterEditMode and exitEditMode flip.
     */
    FileListAdapter fileAdapter;

    RefreshListView refreshListView;

    public ListView listView;

    // sort order
    SortType sortOrder;

    // 文件长选择框
    LongPressShowBottomView actionView;

    private EmptyView emptyView;

    private ImageView showOrHide;

    private FrameLayout rl_disk_bottom;

    private TextView currentDirectory;
    private ImageButton return_father;
    private LinearLayout return_father_headerLinearLayout;

    /**
     * Holds the task from the most recent state 64 update, stored just before TaskFailedRunnable
     * is posted so the failed task is still reachable after onTaskUpdate returns.
     */
    TaskInfo lastTaskInfo;

    public RelativeLayout frame_preview_photo;
    public DiskPreviewPhotoWidget photo_preview;

    /**
     * This dialog and the next three are built once in bindViews with their listeners and reused
     * for every operation, so they exist only after onViewCreated.
     */
    SelectDialog choiceDialog;

    MenuDialog actionDialog;

    ProgressDialog transferDialog;

    OptionDialog bottomMenu;

    /**
     * Handle of the latest API request. Every ApiClient call in this class overwrites it, so only
     * the newest request can be cancelled, and loadDirectory cancels it before starting a new
     * listing.
     */
    com.loopj.android.http.RequestHandle requestHandle;

    private TextView count_selected;
    private CheckBox all_select;
    private LinearLayout fragment_disk_main_header;
    private RelativeLayout fragment_disk_edit_header;
    private ImageButton back;
    private ImageButton header_more;
    private ImageButton header_search;
    /**
     * Supplies the stored sort field and order read by updateSortOrder and loadDirectory, and the
     * cache folder used to find downloaded files in onTaskUpdate.
     */
    ConfigManager settings = ConfigManager.getInstance();

    //当前文件路径
    String currentPath;

    /**
     * Id of the single transfer this screen waits on. onTaskUpdate and onTaskProgress ignore every
     * other task, and an empty value means no transfer is pending.
     */
    String pendingTaskId = "";

    /**
     * Set back to 0 whenever loadDirectory asks the server for the first page.
     */
    int pageIndex = 0;

    /**
     * Permission bits that showMoreMenu checks to decide whether upload and download items appear.
     * It starts at 0.
     */
    int accessFlags = 0;

    String tempPath = "";
    boolean enabledFlag = false;

    int pageCounter = 0;

    ShareApp shareTarget = null;

    /**
     * Share permissions as an OR of permRead, permWrite and permPreview, for example 0x04 | 0x02 =
     * 0x06 for read plus preview. A value of 0 means no share settings are held, and both
     * updateSelectionState and shareSelected reset it to 0.
     */
    public int permissionMask = 0;
    public String permissionCode = "";

    /**
     * Password and expiry from the last share settings dialog. createShareLink reopens that dialog
     * with them when permissionMask is set, and shareSelected clears them.
     */
    public String sharePassword = "";
    public String shareExpireDate = "";
    public CustomDialog cd = null;

    /**
     * Message of the latest failed transfer. onTaskUpdate replaces the two network error texts
     * with an action-specific message.
     */
    String strErrorMsg = "";
    public boolean shareEnabled;
    /**
     * Built in bindViews. showLoading and hideLoading both check it for null, so they do nothing
     * before views exist.
     */
    private Dialog loadingDialog;

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Must run after bindViews, because every view that gets a listener here, including the list
     * in initListView, is looked up there.
     */
    private void bindListeners() {
        header_search.setOnClickListener(this);
        header_more.setOnClickListener(this);
        return_father.setOnClickListener(this);
        showOrHide.setOnClickListener(this);
        back.setOnClickListener(this);
        actionView.setOnStatusListener(this);
        initListView();
        all_select.setOnClickListener(this);
    }

    /**
     * A single FileListListener serves pull-to-refresh, item taps, long presses and scrolling, so
     * all list gestures share one object. The adapter is created here, which means fileAdapter
     * stays null until onViewCreated has run.
     */
    private void initListView() {
        FileListListener listListener = new FileListListener(this);
        //下拉刷新内容
        refreshListView.setOnRefreshListener(listListener);

        listView.setOnItemClickListener(listListener);
        listView.setOnItemLongClickListener(listListener);
        listView.setOnScrollListener(listListener);

        fileAdapter = new FileListAdapter(mainActivity);
        listView.setAdapter(fileAdapter);
    }

    /**
     * Reduces a path to its first component under the root. Example: "/team/docs/a.txt" splits
     * into "", "team", "docs", "a.txt", and index 1 gives "/team". A bare "team" yields one
     * component and returns "/team". Null, empty, "/" and strings made only of slashes (split
     * returns an empty array for those) all return "/".
     */
    static String toTopLevelPath(String abstractPath) {
        if (TextUtils.isEmpty(abstractPath) || abstractPath.equals("/")) {
            return "/";
        }

        String[] components = abstractPath.split("/");
        if (components.length < 1) {
            return "/";
        } else if (components.length == 1) {
            if (TextUtils.isEmpty(components[0])) {
                return "/";
            }
            return "/".concat(components[0]);
        } else {
            return "/".concat(components[1]);
        }
    }

    /**
     * Looks up every view and builds the reusable dialogs. The dialogs are constructed with
     * mainActivity, so onAttach must already have run.
     */
    private void bindViews(View rootView) {

        showOrHide = (ImageView) rootView.findViewById(R.id.ShowOrHidden_slidermenu);
        //搜索
        header_search = (ImageButton) rootView.findViewById(R.id.header_search);
        //更多
        header_more = (ImageButton) rootView.findViewById(R.id.header_more);
        //返回父目录
        return_father = (ImageButton) rootView.findViewById(R.id.return_father);
        //当前目录名称
        currentDirectory = (TextView) rootView.findViewById(R.id.current_directory);
        //当前目录栏
        return_father_headerLinearLayout = (LinearLayout) rootView.findViewById(R.id.return_father_headerLinearLayout);
        //返回按钮
        back = (ImageButton) rootView.findViewById(R.id.back);
        // 上面/下面的与 已选择xx项,全选/取消全选有关
        count_selected = (TextView) rootView.findViewById(R.id.count_selected);
        all_select = (CheckBox) rootView.findViewById(R.id.all_select);
        fragment_disk_main_header = (LinearLayout) rootView.findViewById(R.id.fragment_disk_main_header);
        fragment_disk_edit_header = (RelativeLayout) rootView.findViewById(R.id.fragment_disk_edit_header);
        //长按view
        rl_disk_bottom = (FrameLayout) rootView.findViewById(R.id.frame_disk_bottom);
        actionView = (LongPressShowBottomView) rootView.findViewById(R.id.longpress_show_bottom);

        // 图片预览
        frame_preview_photo = (RelativeLayout) rootView.findViewById(R.id.frame_preview_photo);

        //刷新列表数据和文件数据
        refreshListView = (RefreshListView) rootView.findViewById(R.id.disk_list_data);
        // The inner ListView of the pull-to-refresh wrapper. Item, long-press and scroll listeners
        // and the adapter are attached to it, while the refresh listener goes on the wrapper.
        listView = refreshListView.getRefreshableView();

        //空列表view
        emptyView = (EmptyView) rootView.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new EmptyViewClickListener(this));
        // The loading dialog closes with the back key, which fires LoadingCancelListener, but not
        // with a touch outside it.
        loadingDialog = new Dialog(mainActivity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(getActivity());
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new LoadingCancelListener(this));

        // Selection dialog, reused; its select and dismiss callbacks go to separate listener
        // objects.
        choiceDialog = new SelectDialog(mainActivity, R.style.resDialogStyle);
        choiceDialog.setSelectListener(new SelectDialogListener(this));
        choiceDialog.setDismissListener(new SelectDialogDismissListener(this));

        // Transfer progress dialog. checkNetworkAndOpen shows it, and onTaskUpdate and
        // onTaskProgress push task progress into it while it is showing.
        transferDialog = new ProgressDialog(mainActivity, R.style.resDialogStyle);
        transferDialog.setCancelListener(new ProgressCancelListener(this));
        transferDialog.setDismissListener(new ProgressDismissListener(this));

        // Per-file menu with open, share and delete callbacks, each handled by its own listener
        // holding this fragment.
        actionDialog = new MenuDialog(mainActivity, R.style.resDialogStyle);
        actionDialog.setOpenListener(new MenuOpenListener(this));
        actionDialog.setShareListener(new MenuShareListener(this));
        actionDialog.setDeleteListener(new MenuDeleteListener(this));
    }

    /**
     * For files, the field is pre-filled with the name minus its last extension:
     * "report.final.pdf" becomes "report.final". The pos > 0 check keeps a name that starts with a
     * dot, such as ".profile", whole. Folders keep their full name. The confirm listener receives
     * the edit field, the shown name and the entity.
     */
    final void showRenameDialog(final FileEntity entity) {
        String lableName;
        String name = entity.name;
        if (entity.isDir) {
            lableName = "文件夹重命名";
        } else {
            lableName = "文件重命名";
            int pos = name.lastIndexOf(".");
            if (pos > 0) {
                name = name.substring(0, pos);
            }
        }
        View content = View.inflate(mainActivity, R.layout.disk_create_folder_dialog, null);
        EditText folderName = (EditText) content.findViewById(R.id.folder_name);
        folderName.setText(name);
        folderName.setSelectAllOnFocus(true);

        InputDialogBuilder builder = new InputDialogBuilder(mainActivity);
        builder.setTitle(lableName).setView(content);

        InputDialog dlg = builder.setNegativeButton("取消", new RenameCancelListener(this)).setPositiveButton("确定", new RenameConfirmListener(this, folderName, name, entity)).create();
        dlg.setOwnerActivity(mainActivity);
        dlg.show();
    }

    /**
     * True for every path except exactly "/", so currentPath must never be null when this is
     * called.
     */
    boolean canGoUp() {
        return !currentPath.equals("/") ? true : false;
    }

    /**
     * Takes the parent from the cached entity. If the current path is not cached, it jumps
     * straight to the root instead of trimming the path. It passes isNew true and noCache false,
     * so loadDirectory may serve the folder without the server.
     */
    void goToParent() {
        if (canGoUp()) {
            FileEntity entity = FileEntity.select(currentPath);
            String newPath = entity != null ? entity.parent : "/";
            loadDirectory(newPath, true, false);
        }
    }

    /**
     * editMode is flipped, not set, so calls must alternate with exitEditMode to keep the flag in
     * step with the headers shown.
     */
    @Override
    public void enterEditMode() {
        fileAdapter.editMode = !fileAdapter.editMode;
        rl_disk_bottom.setVisibility(View.VISIBLE);
        fragment_disk_main_header.setVisibility(View.GONE);
        fragment_disk_edit_header.setVisibility(View.VISIBLE);
    }

    /**
     * With zero selected the header shows a prompt text instead of a number. Any other count is
     * formatted into the selected_count string.
     */
    void setSelectedCount(int count) {
        if (count == 0) {
            count_selected.setText("请选择");
        } else {
            count_selected.setText(getString(R.string.selected_count, count));
        }
    }

    @Override
    public void showFileMenuOnClick(View header_more) {
        buildFileMenu(header_more);
    }

    /**
     * Fills the property view from the entity passed in. Only the byte size is formatted through
     * SizeFormatter; the revision and modified time are shown as stored.
     */
    public void showFileProperty(FileEntity entity) {
        View content = View.inflate(mainActivity, R.layout.file_property, null);
        TextView nameView = (TextView) content.findViewById(R.id.property_name);
        TextView pathView = (TextView) content.findViewById(R.id.property_path);
        TextView sizeView = (TextView) content.findViewById(R.id.property_size);
        TextView versionView = (TextView) content.findViewById(R.id.property_version);
        TextView updateTimeView = (TextView) content.findViewById(R.id.property_update_time);

        nameView.setText(entity.name);
        pathView.setText(entity.path);
        sizeView.setText(SizeFormatter.format(entity.bytes));
        versionView.setText(entity.rev);
        updateTimeView.setText(entity.modified);

        DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle("文件属性").setView(content).create().show();
    }

    /**
     * Hands both entities to ReplaceEntityRunnable on the UI thread, raw as the first entity
     * argument and origin as the second.
     */
    void replaceEntity(FileEntity origin, FileEntity raw) {
        final FileEntity existing = raw;
        final FileEntity entity = origin;
        mainActivity.runOnUiThread(new ReplaceEntityRunnable(this, existing, entity));
    }

    /**
     * Builds the target path from the parent and new name. Example: parent "/docs" and "b.txt"
     * give "/docs/b.txt". A root parent is special-cased to "/b.txt", because the format string
     * would otherwise produce "//b.txt".
     */
    public void renameRemote(FileEntity entity, String newName) {
        String src = entity.path;
        String target = String.format("%1$s/%2$s", entity.parent, newName);
        if (entity.parent.equals("/")) {
            target = "/".concat(newName);
        }

        this.requestHandle = ApiClient.renameFile(src, target, new RenameCallback(this, entity));
    }

    /**
     * Sends plain text straight to the chosen app's component instead of showing a chooser.
     * FLAG_ACTIVITY_NEW_TASK starts that app in its own task.
     */
    public void shareText(ShareApp item, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(item.getPackageName(), item.getClassName()));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(intent);
    }

    @Override
    public void onTaskUpdate(TaskInfo task) {
        String taskId = task.id;

        // 只处理当前等待打开的任务
        if (TextUtils.isEmpty(pendingTaskId) || !pendingTaskId.equals(taskId)) {
            return;
        }

        String baseCache = settings.getCachePath(AppContext.context);
        // Updates in state 32 are ignored entirely.
        if (task.state == 32) {
            return;
        }
        // State 16: find the local copy of the transferred file, record it as an EditFile, then
        // either reload the folder for uploads or open the file for downloads.
        if (task.state == 16) {
            String path;
            if (task.direction.equals(TransferDirection.D.toString())) {
                // Download ids are joined to the cache folder unless they already contain it.
                // Example: cache "/sdcard/cache" and id "/docs/a.txt" give
                // "/sdcard/cache/docs/a.txt", while an id that already holds the cache path is
                // used as is. Uploads use the task's local_path.
                if (task.id.indexOf(baseCache) == -1) {
                    path = baseCache + task.id;
                } else {
                    path = task.id;
                }
            } else {
                path = task.local_path;

            }
            File f = new File(path);
            // If the local file does not exist, nothing is saved, reloaded or opened.
            if (f == null || !f.exists()) {
                return;
            }

            // The saved record keeps a checksum of the file as it exists at this moment, computed
            // from the local copy just found.
            EditFile editFile = EditFile.fromTaskInfo(task);
            editFile.checksum = FileChecksum.calculate(f);
            editFile.save();

            if (task.direction.equals(TransferDirection.U.toString())) {
                // After an upload the open folder is reloaded from the server (noCache is true),
                // on the UI thread, so that the new revision shows.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDirectory(currentPath, false, true);
                    }
                });
                mainActivity.runOnUiThread(new UploadCompleteRunnable(this));
            } else {
                // A zero-length download still pushes one progress update into a showing dialog
                // before the file is opened.
                if (task.length == 0 && transferDialog != null && transferDialog.isShowing()) {
                    transferDialog.updateProgress(task);
                    mainActivity.runOnUiThread(new ProgressUpdateRunnable(this));
                }
                mainActivity.runOnUiThread(new OpenFileRunnable(this, f));
            }
        } else if (task.state == 2) {
            String error = task.error;
            if (!task.direction.equals(TransferDirection.U.toString())) {
                mainActivity.runOnUiThread(new ErrorToastRunnable(this, error));
            }
        } else if (task.state == 4) {
            if (!task.direction.equals(TransferDirection.U.toString())) {
                mainActivity.runOnUiThread(new CancelToastRunnable(this));
            }
        } else if (task.state == 64) {
            strErrorMsg = task.error;
            if (task.direction.equals(TransferDirection.U.toString())) {
                if ("传输失败，请检查网络连接".equals(strErrorMsg) || "传输失败，连接超时".equals(strErrorMsg)) {
                    strErrorMsg = "网络连接中断，覆盖云端失败，请重新检查网络连接";
                }
            } else {
                if ("传输失败，请检查网络连接".equals(strErrorMsg) || "传输失败，连接超时".equals(strErrorMsg)) {
                    strErrorMsg = "网络连接中断，文件打开失败，请重新检查网络连接";
                }

                // For a failed download that is the pending task, its task record is deleted.
                // Failed upload records are left in place.
                if (task.id.equals(pendingTaskId)) {
                    task.delete();
                }
            }
            lastTaskInfo = task;
            mainActivity.runOnUiThread(new TaskFailedRunnable(this));
        }
    }

    /**
     * Shows the empty view with the given text; hideEmptyMessage undoes it.
     */
    void showEmptyMessage(CharSequence msg) {
        emptyView.setText(msg);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts SyncDeltaService with the DATA_SYNC action and the folder path as an extra. If the
     * service is already running, Android delivers each further intent to the same instance.
     */
    void startSyncService(String remoteUrl) {
        Intent intent = new Intent("com.zalsatec.intent.action.DATA_SYNC");
        intent.setClass(mainActivity, SyncDeltaService.class);
        intent.putExtra("com.zalsatec.intent.extra.PATH", remoteUrl);
        mainActivity.startService(intent);
    }

    /**
     * The url and the noCache and onlySendRequest flags go to FileListCallback as well as the API
     * call, and the returned handle replaces requestHandle.
     */
    final void requestFileList(final String remoteUrl, final int page, final int pageSize, final String rev, final String reverse, final boolean forceReload, final boolean noCache, final boolean onlySendRequest) {
        this.requestHandle = ApiClient.listFiles(remoteUrl, page, pageSize, rev, reverse, forceReload, new FileListCallback(this, remoteUrl, noCache, onlySendRequest));
    }

    /**
     * The path loadDirectory takes when it does not need the server. A new FileListTask is built
     * on every call, because an AsyncTask instance can execute only once.
     */
    final void loadFileListAsync(final String remoteUrl, final int page, int pageSize, boolean isNoCache, boolean onlySendRequest) {
        FileListTask task = new FileListTask(this, remoteUrl, page, pageSize, isNoCache, onlySendRequest);
        task.execute(new Void[0]);
    }

    public void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * Dismisses only when showing, and any exception from dismiss is swallowed, so callers need
     * not guard the call.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Asks before a costly transfer. The positive button continues through NetworkContinueListener
     * with the same entity, edit record and direction. Touching outside does not close the dialog.
     */
    public void showNetworkWarning(String msg, final FileEntity entity, final EditFile editFile, final boolean isDownload) {
        View content = View.inflate(mainActivity, R.layout.layout_netexception_dialog, null);
        TextView tips = (TextView) content.findViewById(R.id.dialog_message);
        tips.setText(msg);
        AlertDialogBuilder builder = new AlertDialogBuilder(mainActivity);
        builder.setTitleVisibility(View.GONE);
        builder.setView(content);
        builder.setPositiveButton("打开", new NetworkContinueListener(this, entity, isDownload, editFile));
        builder.setNegativeButton("取消", new NetworkCancelListener(this));
        CustomDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Single-path and copy operation requests; like every API call here, each overwrites
     * requestHandle.
     */
    public void requestFileOp(String path, String type) {
        this.requestHandle = ApiClient.fileOperation(path, type, new FileOpCallback(this));
    }

    public void requestFileCopyOp(String inItem, String inFolder, String from, String to) {
        this.requestHandle = ApiClient.fileCopyOperation(inItem, inFolder, from, to, new FileCopyCallback(this));
    }

    void loadDirectory(final String remoteUrl, final boolean isNew, boolean noCache) {
        // Cancelling the earlier request keeps a slow response for the previous folder from
        // landing after the new one. The refresh spinner is stopped at the same time.
        if (requestHandle != null) {
            requestHandle.cancel(true);
        }
        refreshListView.onRefreshComplete();
        // The top-level entity decides how to load. Example: for "/team/docs" the cached "/team"
        // entry is used if it is a team or shared folder; otherwise the root entry "/" is used.
        FileEntity entity = FileEntity.select(toTopLevelPath(remoteUrl));
        if (entity == null || !entity.isTeamOrShared()) {
            entity = FileEntity.select("/");
        }

        // Goes to the server when the caller asks for noCache, when no entity is cached, or when
        // the entity reports more pages. Otherwise the async task serves the list. Both paths
        // request page 0 with 30 entries and pass isNew along.
        if (noCache || entity == null || entity.hasMore) {
            this.pageIndex = 0;
            String rev = settings.getSortOrder(AppContext.context);
            String reverse = settings.getSortField(AppContext.context);
            this.requestFileList(remoteUrl, 0, 30, rev, reverse, false, isNew, false);
        } else {
            loadFileListAsync(remoteUrl, 0, 30, isNew, false);
        }

        // Sync starts on every load, for the top-level entity's path, or "/" when nothing is
        // cached.
        startSyncService(entity != null ? entity.path : "/");
    }

    /**
     * Each call runs a new DownloadTask over the given entries.
     */
    public void downloadEntries(List<FileEntity> entries) {
        new DownloadTask(this, entries).execute(new String[0]);
    }

    /**
     * Null or empty lists send nothing. Otherwise the remote paths are collected in list order and
     * sent in one move request, and copyEntries below works the same way.
     */
    public void moveEntries(List<FileEntity> needToMove, String toPath) {
        if (needToMove != null && !needToMove.isEmpty()) {
            String[] paths = new String[needToMove.size()];
            for (int i = 0; i < needToMove.size(); ++i) {
                paths[i] = needToMove.get(i).path;
            }
            if (paths.length > 0) {
                moveFiles(paths, toPath);
            }
        }
    }

    public void copyEntries(final List<FileEntity> waitForCopyArray, String toPath) {
        if (waitForCopyArray != null && !waitForCopyArray.isEmpty()) {
            String[] paths = new String[waitForCopyArray.size()];
            for (int i = 0; i < waitForCopyArray.size(); ++i) {
                paths[i] = waitForCopyArray.get(i).path;
            }
            if (paths.length > 0) {
                copyFiles(paths, toPath);
            }
        }
    }

    /**
     * Only null is rejected up front, but an empty list still sends nothing, because the array
     * length check below is 0.
     */
    public void deleteEntries(List<FileEntity> needToDelete) {
        if (needToDelete != null) {
            String[] paths = new String[needToDelete.size()];
            for (int i = 0; i < needToDelete.size(); ++i) {
                paths[i] = needToDelete.get(i).path;
            }
            if (paths.length > 0) {
                deleteFiles(paths);
            }
        }
    }

    private void deleteFiles(String[] paths) {
        this.requestHandle = ApiClient.deleteFiles(paths, new DeleteCallback(this));
    }

    private void moveFiles(String[] paths, String toPath) {
        this.requestHandle = ApiClient.moveFiles(paths, toPath, new MoveCallback(this));
    }

    private void copyFiles(final String[] paths, String toPath) {
        this.requestHandle = ApiClient.copyFiles(paths, toPath, new CopyCallback(this));
    }

    /**
     * With remainSelected the rows are appended to the adapter; otherwise they replace it.
     * Afterwards the empty view and the selection header are refreshed so they match the new rows.
     */
    void setAdapterData(List<FileEntity> data, boolean remainSelected) {
        if (remainSelected) {
            fileAdapter.addData(data);
        } else {
            fileAdapter.setData(data);
        }
        fileAdapter.notifyDataSetChanged();

        if (fileAdapter.isEmpty()) {
            showEmptyMessage("当前目录为空");
        } else {
            hideEmptyMessage();
        }

        updateSelectionState();
    }

    /**
     * 全选
     */
    public void setSelectAll(boolean checked) {
        fileAdapter.selectAll(checked);
        notifyDataChanged();
    }

    /**
     * Returns false, after showing an info dialog, for an empty name or one that contains any of /
     * \ : * ? " < > |. Both folders and files get the same message for bad characters. Example:
     * "a:b" fails at the second check.
     */
    public boolean validateFileName(String name, boolean isFolder) {
        if (StringUtils.isEmpty(name)) {
            if (isFolder) {
                CommonUtils.showInfoDialog(mainActivity, mainActivity.getString(R.string.info), mainActivity.getString(R.string.edit_dir_null));
            } else {
                CommonUtils.showInfoDialog(mainActivity, mainActivity.getString(R.string.info), mainActivity.getString(R.string.edit_file_null));
            }
            return false;

        } else if (name.indexOf("/") != -1 || name.indexOf("\\") != -1 || name.indexOf(":") != -1 || name.indexOf("*") != -1 || name.indexOf("?") != -1 || name.indexOf("\"") != -1 || name.indexOf("<") != -1 || name.indexOf(">") != -1 || name.indexOf("|") != -1) {
            if (isFolder) {
                CommonUtils.showInfoDialog(mainActivity, mainActivity.getString(R.string.info), mainActivity.getString(R.string.edit_file_dir_error));
            } else {
                CommonUtils.showInfoDialog(mainActivity, mainActivity.getString(R.string.info), mainActivity.getString(R.string.edit_file_dir_error));
            }
            return false;
        }

        return true;
    }

    void hideEmptyMessage() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 退出编辑模式
     */
    @Override
    public void exitEditMode() {
        //关闭编辑状态FileListAdapter
        fileAdapter.editMode = !fileAdapter.editMode;
        // Besides hiding the edit UI, this clears the selection and passes true to all four
        // actionView setters.
        rl_disk_bottom.setVisibility(View.GONE);
        fragment_disk_main_header.setVisibility(View.VISIBLE);
        fragment_disk_edit_header.setVisibility(View.GONE);
        // 全选设置false
        setSelectAll(false);
        actionView.setCollectionDisabled(true);
        actionView.setDeleteDisabled(true);
        actionView.setShareDisabled(true);
        actionView.setDownloadDisabled(true);
    }

    public void buildFileMenu(View popoverView) {
        FileActionMenu menu = new FileActionMenu(getActivity());
        menu.setListener(this);
        ArrayList<FileEntity> checkedEntities = this.fileAdapter.getSelected();
        // Starts with all 16 bits set and ANDs each selected entry's accessMode, so only rights
        // shared by every entry remain. Example: modes 0x0F and 0x06 leave 0x06.
        int flat = 0xffff;
        boolean shareDir = false;
        for (FileEntity entity : checkedEntities) {
            flat &= entity.accessMode;
            // 团队文件或根目录下的共享项
            if (entity.teamId != 0 || ((entity.isShared || entity.isShareDir) && entity.parent.equals("/"))) {
                shareDir = true;
            }
        }

        // With nothing selected, move, copy, rename and property are all hidden.
        if (checkedEntities.isEmpty()) {
            menu.hideMove();
            menu.hideCopy();
            menu.hideRename();
            menu.hideProperty();
        } else {
            // Rename and property are hidden for multiple entries. A single entry keeps rename
            // only when the mask allows it and it is not a team or root-level shared item.
            if (checkedEntities.size() > 1) {
                menu.hideRename();
                menu.hideProperty();
            } else {
                if (!PermissionUtils.canRename(flat) || shareDir) {
                    menu.hideRename();
                }
            }

            // Copy and move are hidden when the combined mask lacks the right or when any selected
            // item is a team or root-level shared item.
            if (!PermissionUtils.canCopy(flat) || shareDir) {
                menu.hideCopy();
            }

            if (!PermissionUtils.canMove(flat) || shareDir) {
                menu.hideMove();
            }
        }

        menu.show(popoverView);
    }

    /**
     * Shows the entity's own size text and modified time. The contains line formats the file
     * count, then the folder count, into dir_contains.
     */
    protected void showFolderProperty(FileEntity entity) {
        View content = View.inflate(mainActivity, R.layout.folder_property, null);
        TextView nameView = (TextView) content.findViewById(R.id.property_name);
        TextView sizeView = (TextView) content.findViewById(R.id.property_size);
        TextView containView = (TextView) content.findViewById(R.id.property_contain);
        TextView createTimeView = (TextView) content.findViewById(R.id.property_create_time);

        nameView.setText(entity.name);
        sizeView.setText(entity.size);
        createTimeView.setText(entity.modified);
        containView.setText(getString(R.string.dir_contains, entity.files, entity.dirs));

        DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle("文件夹属性").setView(content).create().show();
    }

    @Override
    public void onTaskProgress(TaskInfo task) {
        // Progress is drawn only while this fragment is the activity's current one and only for
        // the pending task.
        if (!(mainActivity.getCurrentFragment() instanceof DiskFragment)) {
            return;
        }

        String taskId = task.id;
        if (!taskId.equals(pendingTaskId)) {
            return;
        }

        // The dialog is updated here and the follow-up runnable is posted to the UI thread.
        if (transferDialog != null && transferDialog.isShowing()) {
            transferDialog.updateProgress(task);
            mainActivity.runOnUiThread(new TaskProgressRunnable(this));
        }
    }

    /**
     * For "/" the parent bar is hidden. Otherwise the title comes from the cached entity's name,
     * or the text after the last slash: "/docs/reports" shows "reports", and "/docs/" shows an
     * empty title.
     */
    void setCurrentPath(String updated) {
        currentPath = updated;
        if (updated.equals("/")) {
            return_father_headerLinearLayout.setVisibility(View.GONE);
        } else {
            return_father_headerLinearLayout.setVisibility(View.VISIBLE);
            FileEntity entity = FileEntity.select(updated);
            if (entity != null && !TextUtils.isEmpty(entity.name)) {
                currentDirectory.setText(entity.name);
            } else {
                int pos = updated.lastIndexOf("/");
                if (pos < 0) {
                    currentDirectory.setText("");
                } else {
                    String lastComponent = updated.substring(pos + 1);
                    currentDirectory.setText(lastComponent);
                }
            }
        }
    }

    /**
     * The message formats the entry count into file_delete_or_not. Deletion starts only from
     * DeleteConfirmListener, which gets the same list.
     */
    public void confirmDelete(final List<FileEntity> shouldDeleted) {
        DialogBuilder builder = new DialogBuilder(mainActivity);
        builder.setTitle(mainActivity.getString(R.string.delete));
        builder.setMessage((CharSequence) String.format(mainActivity.getResources().getString(R.string.file_delete_or_not), shouldDeleted.size()));
        builder.setPositiveButton(R.string.delete, new DeleteConfirmListener(this, shouldDeleted));
        builder.setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
        builder.create().show();
    }

    @Override
    public void showSelectedProperty() {
        // Only the first selected entry is shown. Folders and files go to different API calls, and
        // the event is logged before the request is sent.
        ArrayList<FileEntity> selectedDatas = fileAdapter.getSelected();
        if (!selectedDatas.isEmpty()) {
            LogUploader.reportEvent(getString(R.string.category_property), getString(R.string.action_property_disklist), getString(R.string.content_file_or_directory));
            FileEntity firstEntity = selectedDatas.get(0);
            if (firstEntity.isDir) {
                showFolderDetail(firstEntity);
            } else {
                showFileDetail(firstEntity);
            }
        }
    }

    /**
     * Fetches fresh file details from the server. The callback also gets the entity passed in.
     */
    public void showFileDetail(FileEntity me) {
        this.requestHandle = ApiClient.getFileInfo(me.path, new FilePropertyCallback(this, me));
    }

    public void showFolderDetail(FileEntity me) {
        this.requestHandle = ApiClient.getFolderInfo(me.path, new FolderPropertyCallback(this, me));
    }

    /**
     * Deletes each cached entity that exists and collects those whose parent is the open folder,
     * so only rows visible now are passed on. Paths that are not cached are skipped.
     */
    void removeLocalEntries(List<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            List<FileEntity> updated = new ArrayList<>();
            for (String path : paths) {
                FileEntity entity = FileEntity.select(path);
                if (entity != null) {
                    entity.delete();

                    if (entity.parent.equals(currentPath)) {
                        updated.add(entity);
                    }
                }
            }

            updateListUi(updated);
        }
    }

    /**
     * The list change is posted to the UI thread, so callers on any thread can use this.
     */
    void updateListUi(List<FileEntity> updateData) {
        mainActivity.runOnUiThread(new RemoveLocalRunnable(this, updateData));
    }

    /**
     * Does nothing here; pull-to-refresh is wired to FileListListener in initListView.
     */
    @Override
    public void onListRefresh() {

    }

    public void createShareLink(FileEntity entity) {
        // Three cases. With no delivery code and no held mask, the settings dialog opens blank.
        // With a held mask, it reopens with the held state. Otherwise the existing share is
        // fetched by its delivery code.
        if (TextUtils.isEmpty(entity.deliveryCode) && permissionMask == 0) {
            showShareSettings(entity, false, "", "", "");
        } else if (permissionMask != 0) {
            // Turns the mask into a code. 0x0E gives "rw", 0x0A gives "wp", 0x06 or 0x04 gives
            // "r", 0x08 gives "w", and 0x02 gives "p". Any other mask, such as 0x0C, leaves
            // permissionCode as it was.
            if (permissionMask == (permWrite | permRead | permPreview)) {
                permissionCode = "rw";
            } else if (permissionMask == (permWrite | permPreview)) {
                permissionCode = "wp";
            } else if (permissionMask == (permRead | permPreview) || permissionMask == permRead) {
                permissionCode = "r";
            } else if (permissionMask == permWrite) {
                permissionCode = "w";
            } else if (permissionMask == permPreview) {
                permissionCode = "p";
            }
            showShareSettings(entity, shareEnabled, permissionCode, sharePassword, shareExpireDate);
        } else {
            this.requestHandle = ApiClient.getDeliveryInfo(entity.deliveryCode, new DeliveryCodeCallback(this, entity));
        }
    }

    private void checkNetworkAndOpen(FileEntity entity, EditFile existing, boolean isDownload) {
        long size = entity.bytes;
        // Network type 3 only shows a toast, and nothing is transferred.
        if (CommonUtils.getNetworkType(mainActivity) == 3) {
            Toast.makeText(mainActivity, "网络连接中断，文件打开失败，请重新检查网络连接", 0).show();
        } else if (CommonUtils.getNetworkType(mainActivity) == 1) {
            // On network type 1, files of 10 × 1024 × 1024 = 10485760 bytes or more ask first.
            // Example: a 12 MB file shows the warning, and a 2 MB file starts at once.
            if (size >= 1024 * 1024 * 10) {
                String message;
                if (isDownload) {
                    message = getString(R.string.more_tenM_msg_download, SizeFormatter.format(size));
                    showNetworkWarning(message, entity, existing, isDownload);
                } else {
                    message = getString(R.string.more_tenM_msg_upload, SizeFormatter.format(size));
                    showNetworkWarning(message, entity, existing, isDownload);
                }
            } else {
                // The remote path becomes the pending id so onTaskUpdate and onTaskProgress accept
                // this transfer. The progress dialog is shown before the open or upload starts.
                setPendingTaskId(entity.path);
                if (transferDialog != null && !transferDialog.isShowing()) {
                    transferDialog.show();
                }

                if (isDownload) {
                    mainActivity.openRemoteFile(entity);
                } else {
                    mainActivity.uploadEditFile(existing);
                }
            }
        } else if (CommonUtils.getNetworkType(mainActivity) != 3 && CommonUtils.getNetworkType(mainActivity) != 1) {
            String message;
            if (isDownload) {
                message = getString(R.string.net_3g_msg_download, SizeFormatter.format(size));
                showNetworkWarning(message, entity, existing, isDownload);
            } else {
                message = getString(R.string.net_3g_msg_upload, SizeFormatter.format(size));
                showNetworkWarning(message, entity, existing, isDownload);
            }
        }
    }

    private void showShareSettings(final FileEntity entity, boolean enabledFlag, String permissions, String password, String expireDate) {
        View content = View.inflate(mainActivity, R.layout.share_setting_view, null);
        final CheckBox cbDownload = (CheckBox) content.findViewById(R.id.share_download);
        final CheckBox cbUpload = (CheckBox) content.findViewById(R.id.share_upload);
        final CheckBox cbPreview = (CheckBox) content.findViewById(R.id.share_preview);
        final ToggleButton enableBtn = (ToggleButton) content.findViewById(R.id.toggle_enable);
        final EditText etPassword = (EditText) content.findViewById(R.id.et_set_pass);
        final EditText etExpireDate = (EditText) content.findViewById(R.id.et_set_date);

        // TYPE_NULL keeps the soft keyboard away from the date field, which is filled through
        // ExpireDateClickListener instead.
        etExpireDate.setInputType(InputType.TYPE_NULL);
        etExpireDate.setSelection(etExpireDate.getText().length());

        // The starting state is copied into the fields, so createShareLink can reopen the dialog
        // with the same values.
        shareEnabled = enabledFlag;

        enableBtn.setChecked(enabledFlag);

        // The password field is enabled only when sharing starts enabled; ShareEnableListener gets
        // the field to change that later.
        if (enableBtn.isChecked()) {
            etPassword.setEnabled(true);
        }

        if (!StringUtils.isEmpty(password)) {
            etPassword.setText(password);
            sharePassword = password;
        }

        // An empty expiry or "-1" leaves the field blank. Any other value must have at least ten
        // characters, because only its first ten are shown.
        if (!StringUtils.isEmpty(expireDate) && !expireDate.equals("-1")) {
            etExpireDate.setText(expireDate.substring(0, 10));
            shareExpireDate = expireDate;
        }

        // Reverses the mapping in createShareLink. "rw" checks download, upload and preview and
        // sets the mask to 0x0E, and "r" checks download and preview but sets only 0x04. Unknown
        // codes change the boxes but keep the old mask.
        if (!StringUtils.isEmpty(permissions)) {
            int pRead = permissions.indexOf("r");
            cbDownload.setChecked(pRead != -1);
            cbUpload.setChecked(permissions.indexOf("w") != -1);
            cbPreview.setChecked(permissions.indexOf("p") != -1 || pRead != -1);
            if (permissions.equals("rw")) {
                permissionMask = permWrite | permRead | permPreview;
            } else if (permissions.equals("wp")) {
                permissionMask = permWrite | permPreview;
            } else if (permissions.equals("r")) {
                permissionMask = permRead;
            } else if (permissions.equals("w")) {
                permissionMask = permWrite;
            } else if (permissions.equals("p")) {
                permissionMask = permPreview;
            }
        }

        // Download is selectable only when the entity allows download links. Upload needs
        // upload-link rights and the entity must be a folder.
        if (entity.canDownLink()) {
            cbDownload.setEnabled(true);
        } else {
            cbDownload.setEnabled(false);
        }

        if (entity.canUpLink() && entity.isDir) {
            cbUpload.setEnabled(true);
        } else {
            cbUpload.setEnabled(false);
        }

        cbDownload.setOnCheckedChangeListener(new DownloadCheckListener(this, cbPreview));
        cbUpload.setOnCheckedChangeListener(new UploadCheckListener(this));
        cbPreview.setOnCheckedChangeListener(new PreviewCheckListener(this, cbDownload));
        enableBtn.setOnCheckedChangeListener(new ShareEnableListener(this, etPassword));
        etExpireDate.setOnClickListener(new ExpireDateClickListener(this, etExpireDate));

        AlertDialogBuilder builder = new AlertDialogBuilder(mainActivity);
        builder.setTitle("高级设置");
        builder.setView(content);
        builder.setPositiveButton(R.string.ok, new ShareConfirmListener(this, etExpireDate, etPassword, enableBtn));
        builder.setNegativeButton(R.string.cancel, new ShareCancelListener(this));
        builder.create().show();
    }

    /**
     * The bottom option menu gets two listeners bound to this entity; the click listener also
     * receives the builder.
     */
    public void showShareDialog(FileEntity entity) {
        OptionDialogBuilder builder = new OptionDialogBuilder(mainActivity);
        bottomMenu = builder.setOptionListener(new ShareOptionListener(this, entity)).setOptionClickListener(new ShareOptionClickListener(this, entity, builder)).create(mainActivity);
        bottomMenu.show();
    }

    /**
     * checkNetworkAndOpen stores the remote path here, so transfers are matched by their id equal
     * to that path.
     */
    public void setPendingTaskId(String fullPath) {
        pendingTaskId = fullPath;
    }

    public void previewPhotos(List<FileEntity> fileEntities) {
        // Does nothing until photo_preview has been set.
        if (photo_preview != null) {
            photo_preview.setPhotos(fileEntities);
            photo_preview.show();
        }
    }

    @Override
    public void moveSelected() {
        // With a selection, opens the folder picker with request code 5. onActivityResult moves
        // the entries that are still selected when the picker returns result 6 with a toPath
        // extra.
        if (fileAdapter.getSelected().isEmpty()) {
            Toast.makeText(mainActivity, "请选择要移动的文件", Toast.LENGTH_SHORT).show();
        } else {

            LogUploader.reportEvent(getString(R.string.category_move_copy), getString(R.string.action_move_copy), getString(R.string.content_file_or_directory));
            Intent intent = new Intent(mainActivity, MoveOrCopyPositionActivity.class);
            intent.putExtra("isMove", true);
            intent.putExtra("com.zalsatec.intent.extra.PATH", currentPath);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Opens the folder picker with request code 7. Result 8 with a toPath extra copies the current
     * selection.
     */
    @Override
    public void copySelected() {
        LogUploader.reportEvent(getString(R.string.category_move_copy), getString(R.string.action_move_copy), getString(R.string.content_file_or_directory));
        Intent intent = new Intent(mainActivity, MoveOrCopyPositionActivity.class);
        intent.putExtra("isMove", false);
        intent.putExtra("com.zalsatec.intent.extra.PATH", currentPath);
        startActivityForResult(intent, 7);
    }

    @Override
    public void deleteSelected() {
        if (!fileAdapter.getSelected().isEmpty()) {
            // Every selected entry must allow delete. One entry without the right blocks the whole
            // batch with a toast.
            boolean hasNoPermissions = false;
            for (FileEntity entity : fileAdapter.getSelected()) {
                if (!entity.canDelete()) {
                    hasNoPermissions = true;
                    break;
                }
            }

            if (!hasNoPermissions) {
                confirmDelete(fileAdapter.getSelected());
            } else {
                Toast.makeText(mainActivity, "选中了你无权限删除的项", 0).show();
            }
        } else {
            Toast.makeText(mainActivity, getString(R.string.please_select_file_to_delete), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void shareSelected() {
        ArrayList<FileEntity> entities = fileAdapter.getSelected();
        if (!entities.isEmpty()) {
            // Clears any share state left from earlier, so createShareLink starts from the
            // selected entity's own delivery code. Only the first selected entry is shared.
            permissionMask = 0;
            shareEnabled = false;
            sharePassword = "";
            shareExpireDate = "";
            showShareDialog(entities.get(0));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ShowOrHidden_slidermenu:
                mainActivity.toggleSlideMenu();
                break;
            case R.id.header_search:
                Intent intent = new Intent(mainActivity, SearchActivity.class);
                intent.putExtra("com.zalsatec.intent.extra.PATH", currentPath);
                startActivity(intent);
                break;
            case R.id.header_more:
                showMoreMenu();
                break;
            case R.id.return_father:
                goToParent();
                break;
            case R.id.back:
                // This button only hides the long-press action view when it is showing.
                if (actionView.isShowing()) {
                    actionView.hide();
                }
                break;
            case R.id.all_select:
                //点击的时候，监听是否是选中状态
                if (((CheckBox) view).isChecked()) {
                    setSelectAll(true);
                } else {
                    setSelectAll(false);
                }
                break;
            default:
                break;
        }
    }

    public void showMoreMenu() {
        // Nothing opens while a photo preview is visible. Otherwise the upload and download items
        // are hidden according to accessFlags.
        final int permission = accessFlags;

        if (frame_preview_photo.getVisibility() == View.VISIBLE) {
            return;
        }

        boolean isUpload = PermissionUtils.isUploadAllowed(permission);
        boolean isDownload = PermissionUtils.isDownloadAllowed(permission);
        MoreActionMenu menu = new MoreActionMenu(getActivity());
        menu.setListener(this);
        if (!isUpload) {
            menu.hideUploadItems();
        }

        if (!isDownload) {
            menu.hideDownloadItems();
        }

        menu.show(header_more);
    }

    @Override
    public void downloadSelected() {
        if (fileAdapter.getSelected().isEmpty()) {
            Toast.makeText(mainActivity, "请选择要下载的文件", Toast.LENGTH_SHORT).show();
        } else {
            LogUploader.reportEvent(getString(R.string.category_download), getString(R.string.action_download_disklist), getString(R.string.content_file));
            downloadEntries(fileAdapter.getSelected());
        }
    }

    @Override
    public void uploadMedia() {
        LogUploader.reportEvent(getString(R.string.category_upload), getString(R.string.action_upload_menu_picture_video), getString(R.string.content_file));
        Intent intent = new Intent(mainActivity, MediaListActivity.class);
        // The current folder is passed as remote_url to each upload screen, so uploads target the
        // open folder.
        intent.putExtra("remote_url", currentPath);
        mainActivity.startActivity(intent);

    }

    @Override
    public void uploadFile() {
        LogUploader.reportEvent(getString(R.string.category_upload), getString(R.string.action_upload_menu_file), getString(R.string.content_file));
        Intent intent = new Intent(mainActivity, ChoseSdCardOrMemoryActivity.class);
        intent.putExtra("remote_url", currentPath);
        intent.putExtra("is_upload", true);
        mainActivity.startActivity(intent);
    }

    @Override
    public void uploadPicture() {
        LogUploader.reportEvent(getString(R.string.category_upload), getString(R.string.action_upload_menu_picture), getString(R.string.content_file));
        Intent intent = new Intent(mainActivity, TakePictureActivity.class);
        intent.putExtra("remote_url", currentPath);
        mainActivity.startActivity(intent);
    }

    @Override
    public void addToFavorites() {
        // Each file is updated if it is already a favorite, otherwise inserted. The first folder
        // stops the loop with a toast, but files handled before it stay saved. Example: three
        // files, one already a favorite, give saveNum 3 and updateNum 1, so the longer message is
        // shown.
        ArrayList<FileEntity> entities = fileAdapter.getSelected();
        int saveNum = 0, updateNum = 0;
        for (FileEntity entity : entities) {
            if (entity.isDir) {
                Toast.makeText(mainActivity, "只能收藏文件", 0).show();
                return;
            }
            Favorite item = Favorite.fromFileEntity(entity);
            if (item.exists()) {
                updateNum++;
                item.update();
            } else {
                item.insert();
            }
            saveNum++;
        }

        if (updateNum > 0) {
            Toast.makeText(mainActivity, String.format("收藏成功, 共收藏%1$d个文件, 其中%2$d个文件已被收藏", saveNum, updateNum), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mainActivity, String.format("收藏成功, 共收藏%1$d个文件", saveNum), Toast.LENGTH_SHORT).show();
        }

        LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_filelist_collection), getString(R.string.content_file));
    }

    @Override
    public void onNewFolderClick() {
        showCreateFolderDialog();
    }

    @Override
    public void openSortSettings() {
        Intent sortIntent = new Intent(mainActivity, SortSettingsActivity.class);
        startActivityForResult(sortIntent, 1);
    }

    @Override
    public void renameSelected() {
        ArrayList<FileEntity> entities = fileAdapter.getSelected();
        if (!entities.isEmpty()) {
            FileEntity entity = entities.get(0);
            // Only the first selected entry is renamed, and only if it allows renaming.
            if (entity.canRename()) {
                showRenameDialog(entity);
            } else {
                Toast.makeText(mainActivity, "没有重命名权限", 0).show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the list views exist when the root folder is loaded, with
        // isNew true and noCache false.
        super.onActivityCreated(savedInstanceState);
        //接收事件
        this.activityListener.register(mainActivity);
        loadDirectory("/", true, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sort screen returning result 2 reloads the folder only when the stored sort order
        // actually changed.
        if (1 == requestCode && 2 == resultCode) {
            if (updateSortOrder()) {
                loadDirectory(currentPath, true, false);
            }
        } else if (5 == requestCode && 6 == resultCode) {
            // Move and copy act on the selection as it stands when the picker returns, so the
            // selection must survive while the picker is open.
            String toPath = data.getStringExtra("toPath");
            moveEntries(fileAdapter.getSelected(), toPath);
        } else if (7 == requestCode && 8 == resultCode) {
            String toPath = data.getStringExtra("toPath");
            copyEntries(fileAdapter.getSelected(), toPath);
        }
    }

    @Override
    public void onAttach(Activity a) {
        // Runs before any view exists. It casts the host, starts at the root, fixes the initial
        // sortOrder and creates the listener that onActivityCreated registers.
        super.onAttach(a);
        mainActivity = (MainActivity) a;
        currentPath = "/";
        updateSortOrder();
        activityListener = new ActivityListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the edit flag when the view is torn down.
        fileAdapter.editMode = false;
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass call, pairing with the register call in
        // onActivityCreated.
        activityListener.unregister(mainActivity);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_disk, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order matters: views must be found before bindListeners attaches anything to them.
        bindViews(view);
        bindListeners();
    }

    protected void showCreateFolderDialog() {
        View content = View.inflate(mainActivity, R.layout.disk_create_folder_dialog, null);
        EditText folderName = (EditText) content.findViewById(R.id.folder_name);
        DialogBuilder builder = new DialogBuilder(mainActivity);
        // Name checks happen in CreateFolderConfirmListener, which receives the edit field.
        builder.setTitle("新建文件夹").setView(content).setNegativeButton("取消", new CreateFolderCancelListener(this)).setPositiveButton("确定", new CreateFolderConfirmListener(this, folderName)).create().show();
    }

    public void refreshAdapter() {
        if (fileAdapter != null) {
            fileAdapter.refresh();
        }
    }

	public void updateSelectionState() {
	    List<FileEntity> checkedEntity = this.fileAdapter.getSelected();
	    // Any selection change discards a share permission mask chosen earlier.
	    this.permissionMask = 0;
		// Counts are compared directly, so an empty list (0 of 0) checks the select-all box.
		if (checkedEntity.size() == this.fileAdapter.getCount()) {
			this.all_select.setChecked(true);
		} else {
			this.all_select.setChecked(false);
		}

		setSelectedCount(checkedEntity.size());
		// With nothing selected, all four actionView setters receive false.
		if (checkedEntity.isEmpty()) {
		    this.actionView.setCollectionDisabled(false);
		    this.actionView.setDeleteDisabled(false);
			this.actionView.setShareDisabled(false);
			this.actionView.setDownloadDisabled(false);
		} else {
			// ANDs the access modes as in buildFileMenu, and also notes whether any folder, or any
			// team folder, is selected.
			int flat = 0xffff;
			boolean teamDir = false;
			boolean hasDir = false;
			for (FileEntity entity : checkedEntity) {
				flat &= entity.accessMode;

				if (entity.isDir) {
					hasDir = true;
					if (entity.teamId != 0) {
						teamDir = true;
					}
				}
			}

			// Delete gets true only when the combined mask allows deletion and no team folder is
			// selected.
			if (PermissionUtils.canDelete(flat) && !teamDir) {
				this.actionView.setDeleteDisabled(true);
			} else {
				this.actionView.setDeleteDisabled(false);
			}

			// Download gets true only when the mask allows it and no folder is selected.
			if (PermissionUtils.canDownload(flat) && !hasDir) {
			    this.actionView.setDownloadDisabled(true);
            } else {
			    this.actionView.setDownloadDisabled(false);
            }
			// Share gets true only for exactly one entry whose mask allows a download link or an
			// upload link.
			if (checkedEntity.size() == 1 && (PermissionUtils.canDownLink(flat) || PermissionUtils.canUpLink(flat))) {
				this.actionView.setShareDisabled(true);
			}
			else {
				this.actionView.setShareDisabled(false);
			}

			// Any folder passes false to collection, matching addToFavorites, which accepts files
			// only.
			if (hasDir) {
				this.actionView.setCollectionDisabled(false);
			} else {
			    this.actionView.setCollectionDisabled(true);
			}
		}
	}

    @Override
    public void onBackPressed() {
        // Back first closes the action view, then the photo preview (removing its children), then
        // moves up a folder, and only at the root exits the activity.
        if (this.actionView.isShowing()) {
            this.actionView.hide();
        } else if (this.frame_preview_photo.getVisibility() == View.VISIBLE) {
            this.frame_preview_photo.setVisibility(View.GONE);
            this.frame_preview_photo.removeAllViews();
        } else if (canGoUp()) {
            goToParent();
        } else {
            mainActivity.exit();
        }
    }

    boolean updateSortOrder() {
        String sortSeq = settings.getSortOrder(AppContext.context);
        String sortField = settings.getSortField(AppContext.context);
        // An unknown sort field falls back to date ascending, and any order other than "asc"
        // counts as descending. Example: field "size" with order "desc" gives sSortSizeDESC.
        SortType nextSort = FileEntity.sSortDateASC;

        if (sortField.equals("name")) {
            if (sortSeq.equals("asc")) {
                nextSort = FileEntity.sSortNameASC;
            } else {
                nextSort = FileEntity.sSortNameDESC;
            }
        } else if (sortField.equals("size")) {
            if (sortSeq.equals("asc")) {
                nextSort = FileEntity.sSortSizeASC;
            } else {
                nextSort = FileEntity.sSortSizeDESC;
            }
        } else if (sortField.equals("mtime")) {
            if (sortSeq.equals("asc")) {
                nextSort = FileEntity.sSortDateASC;
            } else {
                nextSort = FileEntity.sSortDateDESC;
            }
        }

        // Returns true only when the sort changes, which lets onActivityResult skip a reload when
        // nothing changed.
        if (nextSort == sortOrder) {
            return false;
        }

        sortOrder = nextSort;
        return true;
    }

    void notifyDataChanged() {
        // Posted through runOnUiThread, so it can be called from any thread.
        mainActivity.runOnUiThread(new NotifyDataRunnable(this));
    }
}
