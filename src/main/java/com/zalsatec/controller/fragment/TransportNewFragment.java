/*
 * Shows the user's file transfer list, split into a download tab and an upload tab, and lets the
 * user pause, resume, open, re-download and delete transfers. Tasks reach the shared
 * TransportListAdapter in three ways: from storage through an AsyncTask and a LoaderManager
 * loader, when the tab is switched, and through TaskListener callbacks for state and progress
 * changes. Every redraw is posted to the UI thread through notifyAdapterChanged. Selection mode is
 * kept in three places that must change together: the static TransportListAdapter.selectionMode
 * flag, the adapter's checked-state map keyed by task id, and this fragment's selectedTasks list.
 * Bulk deletes and clears run in AsyncTasks behind a loading dialog. The connectivity receiver is
 * registered in onAttach and unregistered in onDestroy.
 */
package com.zalsatec.controller.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.activity.FileBrowserOfflineActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.activity.OfflineListMenuActivity;
import com.zalsatec.controller.activity.PreviewPhotoActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.controller.file.FileSelectionHolder;
import com.zalsatec.controller.receiver.ConnectivityChangeReceiver;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.HashJob;
import com.zalsatec.model.TransportFile;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.ClickGuard;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.LongPressTransportShowBottomView;
import com.zalsatec.view.adapter.TransportListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as its own listener for loader results, clicks, list item clicks, back presses, network
 * changes, transfer events and adapter row buttons, so each of these callbacks changes the same
 * fields and adapter.
 */
public class TransportNewFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        MainActivity.BackPressListener, ConnectivityChangeReceiver.NetworkChangeListener, TaskListener, TransportListAdapter.TransportAdapterListener {
    /**
     * Set in onAttach by casting the host activity, so the host must be an LDFragmentActivity.
     * Every runOnUiThread post and every dialog in this class goes through this activity.
     */
    private LDFragmentActivity activity;

    /**
     * Static, so all instances share it and the static TaskLoader can read it. 0 selects the
     * download tab and 1 the upload tab; isCurrentTab maps direction D to 0 and U to 1. onDestroy
     * resets it to 0.
     */
    private static int transportType = 0;// RadioGroup的类型,即Tab

    private ImageView editButton = null;
    private ImageButton backButton = null;
    private TextView selectedCountText = null;
    private TransportListAdapter adapter = null;
    private RelativeLayout editHeader = null;
    private CheckBox allSelectCheck = null;

    /**
     * Tasks checked while in selection mode. It must match the true entries in
     * TransportListAdapter.getCheckedStates(), and every exit from selection mode clears both.
     */
    private ArrayList<TaskInfo> selectedTasks = new ArrayList<>(); // 保存选中的文件列表
    private AppPreferences pathManager = AppPreferences.getInstance();
    private AppContext appContext;
    private View edTitleLayout;
    private View ingTitleLayout;
    private RelativeLayout suspensionBar;
    private TextView ingCountText;
    private TextView pauseAllText;
    private TextView clearIngText;
    private TextView edCountText;
    private TextView clearEdText;
    private RadioButton downloadRadio;
    private RadioButton uploadRadio;
    private ListView listView;
    private View emptyView;
    private FileActionController transportHelper;
    private ConnectivityChangeReceiver netReceiver;
    private FrameLayout bottomContainer;
    private LongPressTransportShowBottomView bottomView;
    private ImageView underlineImage;
    /**
     * The task whose row menu was opened last. onActivityResult acts on it when the menu activity
     * returns.
     */
    private TaskInfo currentTask;

    private int screenWidth;
    /**
     * Index of the tab the underline sits under. It is the start point of the next moveUnderline
     * animation.
     */
    private float underlineOffset;// 下划线偏移量，以tab为单位
    /**
     * Task id mapped to the position seen at the last throttled progress sample. onProgressChanged
     * uses it to work out speed.
     */
    private LinkedHashMap<String, Long> lastProgressMap = new LinkedHashMap<>();
    private Dialog loadingDialog;
    private String ingLabel = "";
    private String edLabel = "";
    /**
     * Measured height of the floating section bar. It starts at 0 and is filled in on the first
     * scroll-state change.
     */
    private int titleHeight = 0;
    /**
     * Copied from onScroll so that updateTitleVisibility can decide which section header to show.
     */
    int firstVisibleItem;

    /**
     * When the network comes back, every task is restarted and the pause-all label is flipped.
     */
    @Override
    public void onNetworkAvailable() {
        refreshAll();
    }

    @Override
    public void onNetworkUnavailable() {
        // Without a network only the rows are redrawn; no task is paused here.
        notifyAdapterChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        // Builds the helpers and registers the receiver before any view exists. onDestroy must
        // unregister this same receiver.
        super.onAttach(activity);
        appContext = AppContext.getInstance();
        this.activity = (LDFragmentActivity) activity;
        transportHelper = new FileActionController(this.activity, null);
        // The receiver calls back into onNetworkAvailable and onNetworkUnavailable on this
        // fragment.
        netReceiver = new ConnectivityChangeReceiver(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.activity.registerReceiver(netReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without the container as parent, so the root's layout attributes are not
        // resolved against it.
        View view = inflater.inflate(R.layout.layout_transport_new, null, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order matters. initViews finds listView before initAdapter attaches the adapter to
        // it. Both must run before initTitles installs a scroll listener that reads the adapter,
        // and before loadTaskList adds tasks to the adapter.
        initUnderline(view);
        initViews(view);
        initAdapter();
        initTitles(view);
        loadTaskList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 221 is the same id used by reloadTasks and destroyLoader. Its results arrive
        // in onLoadFinished and then onTasksLoaded.
        activity.getLoaderManager().initLoader(221, null, this);
        reloadTasks();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 状态重置
        TransportListAdapter.selectionMode = false;
        selectedTasks.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting transportType here makes the next instance open on the download tab. The
        // loader and receiver set up earlier are released after that.
        lastProgressMap.clear();
        transportType = 0;
        activity.getLoaderManager().destroyLoader(221);
        activity.unregisterReceiver(netReceiver);
    }

    @Override
    public void handleBack() {
        // Only while the edit header is showing does back leave selection mode. It clears the
        // checks, redraws, hides the bottom action menu and restores the activity's own bottom
        // bar. Otherwise back finishes the app through onFinishApp.
        if (editHeader.getVisibility() == View.VISIBLE) {
            editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
            notifyAdapterChanged();
            if (bottomView.isMenuShowing()) {
                bottomView.hideMenu();
                activity.showBottomBar();
            }
        } else {
            activity.onFinishApp();
        }
    }

    /**
     * Same as the edit branch of handleBack, with no else, so it is safe to call when not
     * editing.
     */
    private void closeEditHeader() {
        if (editHeader.getVisibility() == View.VISIBLE) {
            editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
            notifyAdapterChanged();
            if (bottomView.isMenuShowing()) {
                bottomView.hideMenu();
                activity.showBottomBar();
            }
        }
    }

    @Override
    public void showClearAllDialog() {
        // Nothing is cancelled until the user confirms; cancelAllTasks then runs in the
        // background.
        DialogUtils.showConfirm(activity, R.string.info, R.string.transport_delete_info,
                new DialogUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        cancelAllTasks();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onClearEndedClicked() {
        showClearEndedDialog();
    }

    @Override
    public void pauseAllTasks() {
        // Makes the same adapter call as tapping the pause-all text, but leaves the label
        // unchanged.
        adapter.toggleAllTasks(1);
    }

    @Override
    public void openOfflineMenu(TaskInfo info, int viewCenter) {
        // The task is remembered before the menu activity starts, because the user's choice only
        // comes back later in onActivityResult.
        currentTask = info;
        Intent intent = new Intent(activity, OfflineListMenuActivity.class);
        intent.putExtra("box_intent_pull_down_menu_data", info.getDisplayName());
        try {
            intent.putExtra("BOX_INTENT_PULL_DOWN_MENU_IS_DIR", info.isFolderTask == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Request code 1 starts the menu, and overridePendingTransition(0, 0) turns off the open
        // animation.
        startActivityForResult(intent, 1);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onOpenFolder(TaskInfo info) {
        // Only upload tasks respond. They open MainActivity at the task's remote path.
        if (info.direction.equals(TaskInfo.Direction.U.toString())) {
            openLocationFolder(info.remoteUrl, info.pathType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The action is read from the returned extra. A missing extra gives -1, which falls
        // through to the default branch.
        if (data != null) {
            int type = data.getIntExtra(
                    "box_intent_pull_down_menu_type", -1);
            final TransportFile transportFile = TransportFile.fromTask(currentTask);
            // If no TransportFile can be built from currentTask, no action runs.
            if (transportFile == null) return;
            switch (type) {
                // Re-downloads the file through the FileActionController made in onAttach.
                case 10020:
                    FileEntity fileEntity = FileEntity.fromTransportFile(transportFile);
                    transportHelper.download(fileEntity);
                    break;
                case 10021:// 删除
                    DialogUtils.showConfirm(activity, R.string.info,
                            R.string.dialog_message_sure_to_delete,
                            new DialogUtils.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // Removes both stored records, deletes the local copy
                                    // asynchronously, then drops the row and rebuilds the
                                    // adapter's sections before redrawing.
                                    transportFile.delete();
                                    currentTask.delete();
                                    FileActionController.deleteFileAsync(new File(transportFile.localPath));
                                    adapter.removeTask(currentTask);
                                    adapter.rebuildLists();
                                    notifyAdapterChanged();
                                    AppContext.getInstance().showToastShort(R.string.delete_success);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    break;
                case 10022:// 分享
                    // Share and send both act on the task's local file and do nothing if it is
                    // gone.
                    File file = new File(currentTask.localPath);
                    if (file.exists())
                        FileActionHelper.openWithExternalApp(getContext(), file);
                    break;
                case 10023:// 发送
                    File fileSend = new File(currentTask.localPath);
                    if (fileSend.exists())
                        FileActionHelper.sendFile(getContext(), fileSend);
                    break;
                default:
                    break;
            }
        }
    }

    // 文件点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item, for example from a header position, is ignored.
        TaskInfo task = (TaskInfo) adapter.getItem(position);
        if (task == null) return;

        // In selection mode a tap only toggles the row's checkbox. The checked-state map and
        // selectedTasks are kept in step with the box.
        if (TransportListAdapter.selectionMode) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_select);
            checkBox.toggle();
            TransportListAdapter.getCheckedStates().put(task.id,
                    checkBox.isChecked());
            if (checkBox.isChecked()) {
                selectedTasks.add(task);
            } else {
                selectedTasks.remove(task);
            }

            // Select-all is checked only when the selection count equals the adapter's task-map
            // size. With 3 tasks in the map and 3 selected it is checked; with 2 selected it is
            // cleared.
            if (selectedTasks.size() == adapter.getTaskMap().size()) {
                allSelectCheck.setChecked(true);
            } else {
                allSelectCheck.setChecked(false);
            }
            updateSelectionBar();
        } else {
            // A second tap on the same view within 1500 ms is dropped.
            if (ClickGuard.isFastClick(view, 1500))
                return;
            // State 16 is the completed state. Only completed tasks are opened; any other state
            // goes to the pause/resume branch further down.
            if (task.state == 16) {
                if (task.isFolderTask == 1) {
                    // The folder path is download root + "/" + pathType + remoteUrl. With root
                    // "/sdcard/dl", pathType "ent" and remoteUrl "/docs" it becomes
                    // "/sdcard/dl/ent/docs". The offline browser opens only if that folder exists.
                    String mFilePath = AppPreferences.getInstance()
                            .getDownloadPosition(AppContext.userId)
                            + "/"
                            + task.pathType
                            + task.remoteUrl;
                    File file = new File(mFilePath);
                    if (file.exists()) {
                        Intent intent = new Intent(
                                activity,
                                FileBrowserOfflineActivity.class);
                        intent.putExtra("path", task.remoteUrl);
                        intent.putExtra("pathType", task.pathType);
                        activity.startActivity(intent);
                    }
                } else {
                    // A completed upload is looked up on the server with revision -1, and the
                    // first entry returned is previewed. A 200 reply with an empty list does
                    // nothing, 404 shows a not-found toast, and any other status shows a server
                    // error toast.
                    if (task.direction.equals(TaskInfo.Direction.U.toString())) {
                        FileEntity file = FileEntity.fromTask(task);
                        file.revision = -1;
                        AsyncOperationEngine.execute(
                                new FileListTask(
                                        file,
                                        0,
                                        0,
                                        "",
                                        "",
                                        false,
                                        new FileListTask.FileListCallback() {
                                            @Override
                                            public void onResult(
                                                    int status,
                                                    List<FileEntity> fileEntities) {
                                                if (status == 200) {
                                                    if (fileEntities
                                                            .size() > 0) {
                                                        FileEntity fileEntity = fileEntities
                                                                .get(0);
                                                        previewFile(fileEntity);
                                                    }
                                                } else if (status == 404) {
                                                    AppContext.getInstance()
                                                            .showToastShort(
                                                                    R.string.transport_preview_not_found);
                                                } else {
                                                    AppContext.getInstance()
                                                            .showToastShort(
                                                                    R.string.server_error);
                                                }
                                            }
                                        }));
                    } else {
                        // From here on, the local file must exist, must be a regular file and must
                        // have a supported type before anything opens.
                        File file = new File(task.localPath);
                        if (!file.exists() || !file.isFile()) {
                            Toast.makeText(activity, R.string.error_native_noexist,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (!FileTypeUtils.isSupported(activity, file.getPath())) {
                                Toast.makeText(activity,
                                        R.string.file_format_not_support,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                if (task.direction
                                        .equals(TaskInfo.Direction.D.toString())) {
                                    // This is where the file would sit if it had been downloaded
                                    // on its own: root + "/" + getSpacePath(...). When localPath
                                    // matches it, the cached file is opened directly.
                                    String isFile = AppPreferences.getInstance().getDownloadPosition(AppContext.userId)
                                            + "/" + AppPreferences.getInstance().getSpacePath(task.pathType, task.prefixNeid, task.remoteUrl);

                                    if (task.localPath
                                            .equals(isFile)) {
                                        FileActionHelper.openCachedFile(activity, file);
                                    } else {
                                        // 不是单独下载的文件，是文件夹下的文件
                                        if (FileTypeUtils
                                                .isPreviewableDownload(task.id)) {
                                            FileEntity fileEntity = FileEntity
                                                    .fromTask(task);
                                            FileActionHelper.openFile(
                                                    activity,
                                                    fileEntity,
                                                    false, true);
                                        } else {
                                            FileActionHelper.openCachedFile(activity, file);
                                        }
                                    }

                                } else {
                                    // This point is reached only when the direction is neither U
                                    // nor D, because U was handled above.
                                    if (FileTypeUtils
                                            .isPreviewableUpload(task.id)) {
                                        FileEntity fileEntity = FileEntity
                                                .fromTask(task);
                                        FileActionHelper.openFile(activity,
                                                fileEntity, false, true);
                                    } else {
                                        FileActionHelper.openCachedFile(activity, file);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Tasks in state 2 or 4 are paused, and their state is set to 8 right away so the
                // row redraws as paused. Tasks in state 8 or 64 are queued again and set to 4. Any
                // other state is left unchanged.
                if (task.state == 2 || task.state == 4) {
                    appContext.pauseTask(task);
                    task.state = 8;
                    adapter.refreshStartAllButton();

                    LogUploader.reportEvent(activity.getString(R.string.category_transportwork), activity.getString(R.string.action_stop), activity.getString(R.string.content_file));
                    StatReporter.reportTransportHit("pause");
                } else if (task.state == 8 || task.state == 64) {
                    appContext.addTask(task);
                    task.state = 4;
                    adapter.refreshStartAllButton();
                    LogUploader.reportEvent(activity.getString(R.string.category_transportwork), activity.getString(R.string.action_begin), activity.getString(R.string.content_file));
                }
                // Returning here means the preview statistics below are only reported for
                // completed tasks.
                return;
            }
            LogUploader.reportEvent(getString(R.string.category_preview), getString(R.string.action_preview_transport), getString(R.string.content_file));
            StatReporter.reportTransportHit("preview");
        }
    }

    // 文件长按选择事件
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press only acts outside selection mode; inside it, the press is just consumed.
        // The update action is shown only on the download tab.
        if (!TransportListAdapter.selectionMode) {
            if (!bottomView.isMenuShowing()) {
                bottomView.showMenu();
                if (transportType == 0) {
                    bottomView.setUpdateVisibility(LinearLayout.VISIBLE);
                } else {
                    bottomView.setUpdateVisibility(LinearLayout.GONE);
                }
                activity.hideBottomBar();
            }
            editHeader.setVisibility(View.VISIBLE);
            TransportListAdapter.selectionMode = true;
            // The list is redrawn first so rows show their checkboxes. Then the pressed row's box
            // is checked directly.
            adapter.notifyDataSetChanged();
            TaskInfo task = (TaskInfo) adapter.getItem(position);
            if (task == null) {
                // Returning false here still leaves selection mode on, because the header and the
                // flag were set above.
                return false;
            }
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_select);
            checkBox.setChecked(true);
            TransportListAdapter.getCheckedStates().put(task.id,
                    checkBox.isChecked());
            selectedTasks.add(task);
            if (selectedTasks.size() == adapter.getTaskMap().size()) {
                allSelectCheck.setChecked(true);
            } else {
                allSelectCheck.setChecked(false);
            }
            updateSelectionBar();
        }

        return true;
    }

    // 按钮点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 取消
                handleBack();
                break;
            case R.id.header_long_click:// 编辑
                enterSelectionMode();
                break;
            case R.id.tv_pause_all_ing:
                adapter.toggleAllTasks(1);
                // The label is flipped after the adapter call, so it shows the opposite action
                // from the one just taken.
                togglePauseAllText();
                break;
            case R.id.tv_clear_all_ing:
                showClearAllDialog();
                break;
            case R.id.tv_clear_ed:
                showClearEndedDialog();
                break;
            case R.id.rb_download:
                switchTab(0);
                break;
            case R.id.rb_upload:
                switchTab(1);
                break;

            case R.id.all_select: // 全选按钮
                // The box has already changed state when onClick runs. If it is now checked, every
                // task id is marked and any missing task is added; the contains check stops
                // duplicates. If it is cleared, every id is unmarked and its task removed.
                if (((CheckBox) v).isChecked()) {
                    for (String key : adapter.getTaskMap().keySet()) {
                        TaskInfo file = (TaskInfo) adapter.getTaskMap().get(key);
                        TransportListAdapter.getCheckedStates().put(key, true);
                        if (!selectedTasks.contains(file)) {
                            selectedTasks.add(file);
                        }
                    }
                    refreshSelection();
                } else {
                    for (String key : adapter.getTaskMap().keySet()) {
                        TaskInfo file = (TaskInfo) adapter.getTaskMap().get(key);
                        TransportListAdapter.getCheckedStates().put(key, false);
                        if (selectedTasks.contains(file)) {
                            selectedTasks.remove(file);
                        }
                    }
                    refreshSelection();
                }
                break;
        }
    }

    @Override
    public void onStateChanged(final TaskInfo task) {
        // State 32 is the deleted state. The row is removed and the sections are rebuilt on the UI
        // thread. The early return skips the updateTask call at the end.
        if (task.state == 32) {
            //删除状态
            if (isCurrentTab(task)) {
                adapter.removeTask(task);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.rebuildLists();
                        adapter.notifyDataSetChanged();
                        updatePauseAllLabel();
                    }
                });
            }
            return;
        }
        if (task.state == 16) {// 完成状态
            // Completion time comes from the current time in seconds, formatted as "yyyy-MM-dd
            // HH:mm", and is saved right away.
            task.completedTime = CommonUtils.formatDate(System.currentTimeMillis() / 1000 + "", "yyyy-MM-dd HH:mm");
            task.update();
            if (task.direction
                    .equals(TaskInfo.Direction.D
                            .toString())) {// 下载
                if (FileTypeUtils.isDocument(task.id) ||
                        FileTypeUtils.isPdf(task.id)
                        || FileTypeUtils.isText(task.id)
                        || FileTypeUtils.isSpreadsheet(task.id)
                        || FileTypeUtils.isPresentation(task.id)) {
                    // Only document, PDF, text, spreadsheet and presentation downloads without a
                    // prefixNeid are hashed. The hash is saved as a HashJob.
                    if (StringUtils.isEmpty(task.prefixNeid)) {
                        String path = task.id;
                        String rootPath = AppPreferences.getInstance().getDownloadPosition(
                                AppContext.userId);
                        String userPath;
                        // If task.id contains the root path anywhere, it is used as the path.
                        // Otherwise the path is root + "/" + pathType + id. For example, id
                        // "/a.pdf", root "/sdcard/dl" and pathType "ent" give
                        // "/sdcard/dl/ent/a.pdf".
                        if (task.id.indexOf(rootPath) == -1) {
                            userPath = rootPath + "/" + task.pathType + task.id;
                        } else {
                            userPath = path;
                        }
                        File file = new File(userPath);
                        if (file.exists()) {
                            HashJob hashJob = HashJob.fromTask(task);
                            // The file is hashed on the thread that delivered this callback,
                            // before the row is updated below.
                            hashJob.digest = FileHasher.hashFile(file);
                            hashJob.save();
                        }

                    }
                } else if (FileTypeUtils.isImage(task.id)) {// 照片
                    String name = task.id;
                    String rootPath = AppPreferences.getInstance().getDownloadPosition(
                            AppContext.userId);
                    // The path for image scanning is chosen the same way as for the standalone
                    // download check in onItemClick. prefixNeid decides between pathType + id and
                    // getSpacePath.
                    if (StringUtils.isEmpty(task.prefixNeid)) {
                        scanMediaFile(AppContext.getInstance(),
                                rootPath + "/" + task.pathType + name);
                    } else {
                        scanMediaFile(AppContext.getInstance(),
                                rootPath + "/" + AppPreferences.getInstance().getSpacePath(task.pathType, task.prefixNeid, task.remoteUrl));
                    }
                }
            }

        } else if (task.state == 64) {
            // Only the lock-by-other error is shown to the user, as a long toast of the task's
            // error text.
            if (TaskInfo.ERROR_LOCK_BY_OTHER.equals(task.error)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, task.error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // Every state except 32 ends here. If the task belongs to the visible tab, its row is
        // refreshed.
        if (isCurrentTab(task)) {
            adapter.updateTask(task);
            notifyAdapterChanged();
        }
    }

    @Override
    public void onProgressChanged(TaskInfo task) {
        if (isCurrentTab(task)) {
            long time = System.currentTimeMillis();
            // Updates are limited to one every 500 ms per task, with task.reservedLongAd holding
            // the time of the last one.
            if (time - task.reservedLongAd > 500) {
                // Speed is the byte difference since the last sample, not a per-second rate. For
                // example, positions 1000 and then 6000, sampled 600 ms apart, give 5000. The
                // first sample gives 0.
                task.speed = lastProgressMap.containsKey(task.id) ? task.position - lastProgressMap.get(task.id) : 0;
                // A finished transfer drops its entry, so the map only holds unfinished tasks.
                if (task.position == task.length) {
                    lastProgressMap.remove(task.id);
                } else {
                    lastProgressMap.put(task.id, task.position);
                }
                adapter.updateTask(task);
                notifyAdapterChanged();
                task.reservedLongAd = time;
            }
        }
    }

    public void reloadTasks() {
        try {
            // Restarts loader 221 and forces it to load now. Selection mode is left without a
            // redraw, and any exception is swallowed.
            activity.getLoaderManager().restartLoader(221, null, this).forceLoad();
            exitSelectionMode();
        } catch (Exception e) {
        }
    }

    @Override
    public Loader<List<TaskInfo>> onCreateLoader(int id, Bundle args) {
        // The loader reads the static transportType when it loads, not when it is created.
        return new TaskLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onTasksLoaded(loader, (List) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void onTasksLoaded(Loader<List<TaskInfo>> loader,
                              List<TaskInfo> data) {
        // The direction is set before the tasks are added, so the adapter files them under the tab
        // that was loaded.
        adapter.setDirection(transportType);
        for (TaskInfo taskInfo : data) {
            adapter.addTask(taskInfo);
        }
        notifyAdapterChanged();
        adapter.refreshStartAllButton();
    }

    public void showLoadingDialog() {
        // The dialog is created in initViews, so this does nothing before that. The show itself is
        // posted to the UI thread.
        if (loadingDialog != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    public void dismissLoadingDialog() {
        // isShowing is checked at call time. The posted dismiss swallows any exception thrown if
        // the window is already gone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    void loadTaskList() {
        new AsyncTask<Void, Void, List<TaskInfo>>() {

            @Override
            protected void onPreExecute() {
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }

            // Loads every task of the user for both directions and keeps only those not in state
            // 16.
            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                List<TaskInfo> tasks = TaskInfo.loadAllByUid(AppContext.userId);
                List<TaskInfo> result = new ArrayList<>();
                if (tasks != null) {
                    for (TaskInfo task : tasks) {
                        if (task.state != 16) {
                            result.add(task);
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<TaskInfo> tasks) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                for (TaskInfo task : tasks) {
                    if (isCurrentTab(task)) {
                        adapter.addTask(task);
                    }
                }
                notifyAdapterChanged();
                // startAll runs whenever any unfinished task was loaded. The count covers both
                // directions, not just the rows added for the current tab.
                if (tasks != null && tasks.size() > 0) {
                    adapter.startAll();
                }
            }

        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    void cancelAllTasks() {
        new AsyncTask<Void, Void, List<TaskInfo>>() {
            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                // tasks refers to the adapter's activeTasks list directly. The first pass pauses
                // each task, marks it state 8 and saves it; the second pass cancels and deletes
                // each one.
                List<TaskInfo> tasks = adapter.activeTasks;
                for (int i = 0; i < tasks.size(); i++) {
                    appContext.pauseTask(tasks.get(i));
                    adapter.activeTasks.get(i).state = 8;
                    adapter.activeTasks.get(i).update();
                }
                try {
                    // The 200 ms sleep separates the pause pass from the cancel pass. An interrupt
                    // only prints a stack trace, and the code carries on.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                for (TaskInfo task : tasks) {
                    appContext.cancelTask(task);
                    task.delete();
                }
                return tasks;
            }

            @Override
            protected void onPostExecute(List<TaskInfo> tasks) {
                for (TaskInfo task : tasks) {
                    adapter.removeTask(task);
                }
                adapter.rebuildLists();
                notifyAdapterChanged();
                dismissLoadingDialog();
                // Leaves selection mode if the header was showing, so a bulk clear never leaves
                // stale checks behind.
                closeEditHeader();
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    void clearEndedTasks() {
        new AsyncTask<Void, Void, List<TaskInfo>>() {

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                // Every record in the adapter's completed list is deleted in the background.
                List<TaskInfo> tasks = adapter.completedTasks;
                for (TaskInfo task : tasks) {
                    task.delete();
                }
                return tasks;
            }

            @Override
            protected void onPostExecute(List<TaskInfo> tasks) {
                for (TaskInfo task : tasks) {
                    // Only rows still in state 16 when the task finishes are removed from the
                    // adapter.
                    if (task.state == 16) {
                        adapter.removeTask(task);
                    }
                }
                adapter.rebuildLists();
                notifyAdapterChanged();
                dismissLoadingDialog();
                closeEditHeader();
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    void deleteSelectedTasks() {
        new AsyncTask<Void, Void, List<TaskInfo>>() {

            @Override
            protected void onPreExecute() {
                showLoadingDialog();
            }

            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                // The transfer is cancelled only for tasks in state 2, 4 or 8. Every selected
                // task's record is deleted, whatever its state.
                List<TaskInfo> tasks = selectedTasks;
                for (TaskInfo task : tasks) {
                    if (task.state == 2 ||
                            task.state == 4 ||
                            task.state == 8) {
                        appContext.cancelTask(task);
                    }
                    task.delete();
                }
                return tasks;
            }

            @Override
            protected void onPostExecute(List<TaskInfo> tasks) {
                for (TaskInfo task : tasks) {
                    adapter.removeTask(task);
                }
                selectedCountText.setText(R.string.transport_selectedno);
                allSelectCheck.setChecked(false);
                adapter.rebuildLists();
                // Relies on the edit header being visible: handleBack leaves selection mode in
                // that case, but otherwise it finishes the app.
                handleBack();
                dismissLoadingDialog();
            }
        }.execute();
    }

    /**
     * Same reset as closeEditHeader, but it neither redraws nor hides the bottom menu. Callers
     * that need those must do them.
     */
    public void exitSelectionMode() {
        if (editHeader.getVisibility() == View.VISIBLE) {
            editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
        }
    }

    /**
     * Everything happens on the UI thread, so callbacks from any thread can call this. The edit
     * button is disabled while the adapter has no rows.
     */
    public void notifyAdapterChanged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                updatePauseAllLabel();
                if (adapter.getCount() == 0) {
                    editButton.setEnabled(false);
                } else {
                    editButton.setEnabled(true);
                }
            }
        });
    }

    private void openLocationFolder(String name, String path) {
        Intent intent = new Intent(activity, MainActivity.class);
        // The folder is passed to MainActivity as a FileEntity extra named "location_folder",
        // holding only path and pathType.
        FileEntity fileEntity = new FileEntity();
        fileEntity.pathType = path;
        fileEntity.path = name;
        intent.putExtra("location_folder", fileEntity);
        startActivity(intent);
    }

    private void initUnderline(View view) {
        // 初始化动画
        underlineImage = (ImageView) view.findViewById(R.id.iv_common_underline);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 获取分辨率宽度
        screenWidth = dm.widthPixels;

        // 初始化下划线的偏移位置
        int offset = (screenWidth / 2 - FileUtils.dpToPx(activity, 50.0F)) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);

        underlineImage.setImageMatrix(matrix);
    }

    /**
     * 下划线移动
     */
    private void moveUnderline(int offset) {
        // Each tab step moves half a screen width. On a 1080 px screen, going from tab 0 to tab 1
        // animates from 0 to 540. setFillAfter keeps the underline at the end point, and
        // underlineOffset records it as the next start.
        TranslateAnimation ta = new TranslateAnimation(underlineOffset
                * (screenWidth) / 2, screenWidth * offset / 2, 0, 0);
        ta.setDuration(200);
        ta.setFillAfter(true);
        underlineImage.startAnimation(ta);
        underlineOffset = offset;
    }

    private void initViews(View view) {
        editButton = (ImageView) view.findViewById(R.id.header_long_click);
        backButton = (ImageButton) view.findViewById(R.id.back);
        selectedCountText = (TextView) view.findViewById(R.id.count_selected);
        selectedCountText.setText(R.string.transport_selectno);
        allSelectCheck = (CheckBox) view.findViewById(R.id.all_select);
        editHeader = (RelativeLayout) view.findViewById(R.id.transport_edit_header);

        downloadRadio = (RadioButton) view.findViewById(R.id.rb_download);
        uploadRadio = (RadioButton) view.findViewById(R.id.rb_upload);

        listView = (ListView) view.findViewById(R.id.transport_list_view);
        emptyView = view.findViewById(R.id.empty_view);

        bottomContainer = (FrameLayout) view.findViewById(R.id.frame_transport_bottom);
        bottomView = (LongPressTransportShowBottomView) view.findViewById(R.id.long_press_show_bottom);
        bottomView.setOnTransportMenuListener(new BottomMenuListener());

        // The loading dialog cannot be cancelled or dismissed by touching outside it. Only
        // dismissLoadingDialog or onPostExecute closes it.
        loadingDialog = new Dialog(activity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        allSelectCheck.setOnClickListener(this);
        backButton.setOnClickListener(this);
        downloadRadio.setOnClickListener(this);
        uploadRadio.setOnClickListener(this);
        editButton.setOnClickListener(this);
    }

    private void initAdapter() {
        adapter = new TransportListAdapter(activity);
        listView.setAdapter(adapter);
        // The empty view takes the list's place whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        adapter.setListener(this);
    }

    private void initTitles(View view) {
        suspensionBar = (RelativeLayout) view.findViewById(R.id.suspension_bar);
        edTitleLayout = (LinearLayout) view.findViewById(R.id.title_ed);
        ingTitleLayout = (LinearLayout) view.findViewById(R.id.title_ing);
        ingCountText = (TextView) ingTitleLayout.findViewById(R.id.tv_count_ing);
        pauseAllText = (TextView) ingTitleLayout.findViewById(R.id.tv_pause_all_ing);
        clearIngText = (TextView) ingTitleLayout.findViewById(R.id.tv_clear_all_ing);

        edCountText = (TextView) edTitleLayout.findViewById(R.id.tv_count_ed);
        clearEdText = (TextView) edTitleLayout.findViewById(R.id.tv_clear_ed);
        clearIngText.setOnClickListener(this);
        pauseAllText.setOnClickListener(this);
        clearEdText.setOnClickListener(this);
        // The section labels depend on the tab active when the view is built.
        // updateTitleVisibility picks them again on every scroll.
        if(transportType == 0) {
            ingLabel = activity.getString(R.string.transport_downloading);
            edLabel = activity.getString(R.string.transport_downloaded);
        }else{
            ingLabel = activity.getString(R.string.transport_uploading);
            edLabel = activity.getString(R.string.transport_uploaded);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The bar's height is measured again and the pause-all label refreshed each time
                // the scroll state changes.
                if (suspensionBar != null || titleHeight < 1) {
                    titleHeight = suspensionBar.getMeasuredHeight();
                    updatePauseAllLabel();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                TransportNewFragment.this.firstVisibleItem = firstVisibleItem;
                //所有内容都显示时，title不需要显示
                if (visibleItemCount == totalItemCount) {
                    suspensionBar.setVisibility(View.GONE);
                } else {
                    suspensionBar.setVisibility(View.VISIBLE);
                }
                if (suspensionBar.getVisibility() != View.VISIBLE) {
                    return;
                }

                View showView = listView.getChildAt(firstVisibleItem + 1);
                if (showView != null) {
                    // Once that child's top reaches titleHeight, the bar is shifted up by the
                    // overlap so the next section pushes it out. For example, titleHeight 60 and
                    // top 20 give setY(-40).
                    if (showView.getTop() <= titleHeight) {// 划上去的时候
                        suspensionBar.setY(showView.getTop() - titleHeight);
                    } else {
                        // When the first visible item index equals the active task count, the
                        // bar's position follows child 1. Otherwise the bar sits at the top.
                        if (firstVisibleItem == adapter.activeTasks.size()) {// 要显示第一个title的时候
                            showView = listView.getChildAt(1);
                            if (showView.getTop() > titleHeight) {
                                suspensionBar.setY(0);
                            } else {
                                suspensionBar.setY(showView.getTop() - titleHeight);
                            }
                        } else {
                            suspensionBar.setY(0);
                        }
                    }
                }
                updateTitleVisibility();
            }
        });
    }

    private void updateTitleVisibility() {
        if(transportType == 0) {
            ingLabel = activity.getString(R.string.transport_downloading);
            edLabel = activity.getString(R.string.transport_downloaded);
        }else{
            ingLabel = activity.getString(R.string.transport_uploading);
            edLabel = activity.getString(R.string.transport_uploaded);
        }
        int ingCount = adapter.activeTasks.size();
        // The in-progress header shows while there are active tasks and firstVisibleItem is below
        // activeCount + 1. With 3 active tasks and firstVisibleItem 4, 4 >= 4, so the completed
        // header with the completed count is shown instead.
        if(ingCount <= 0 || firstVisibleItem >= ingCount + 1) {
            ingTitleLayout.setVisibility(View.GONE);
            edCountText.setText((edLabel + "(" + adapter.completedTasks.size() + ")"));
            edTitleLayout.setVisibility(View.VISIBLE);
        } else {
            edTitleLayout.setVisibility(View.GONE);
            ingCountText.setText(ingLabel + "(" + adapter.activeTasks.size() + ")");
            ingTitleLayout.setVisibility(View.VISIBLE);
        }
    }

    public void togglePauseAllText() {
        // The label is flipped only when there are active tasks. The current text is compared with
        // the start-all string, and a pause statistic is sent when the label switches to
        // start-all.
        if (adapter.activeTasks.size() > 0) {
            String pauseText = pauseAllText.getText().toString();
            if (activity.getString(R.string.transport_startall).equals(pauseText)) {//  Start all
                pauseAllText.setText(R.string.transport_pauseall);
            } else {
                StatReporter.reportTransportHit("pause");
                pauseAllText.setText(R.string.transport_startall);
            }
        }
    }

    public void updatePauseAllLabel() {
        // Sets the pause-all label when any active task is in state 4. It never switches the label
        // back to start-all.
        for (TaskInfo info : adapter.activeTasks) {
            if (info.state == 4) {// 任务状态在进行中
                pauseAllText.setText(R.string.transport_pauseall);
            }
        }
    }

    /**
     * 刷新选择框
     */
    @SuppressLint("StringFormatMatches")
    private void refreshSelection() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        // The count bar is updated at once, while the row redraw is posted to the UI thread.
        updateSelectionBar();// 更新选择项数量显示
    }

    /**
     * 更新选择条
     */
    private void updateSelectionBar() {

        selectedCountText.setText(String.format(getString(R.string.selected_count), selectedTasks.size() + ""));
        // Delete is enabled when anything is selected. Update is enabled only when every selected
        // task is in state 16; for example, two selected tasks with one in state 4 leave update
        // disabled.
        if (selectedTasks.size() == 0) {
            bottomView.setDeleteEnable(false);
            bottomView.setUpdateEnable(false);
        } else {
            bottomView.setDeleteEnable(true);
            bottomView.setUpdateEnable(true);
            for (TaskInfo task : selectedTasks) {
                if (task.state != 16){
                    bottomView.setUpdateEnable(false);
                }
            }
        }
    }

    private void enterSelectionMode() {
        // Works like a long press but checks no row, so any tasks already in selectedTasks stay
        // selected.
        if (!TransportListAdapter.selectionMode) {
            if (!bottomView.isMenuShowing()) {
                bottomView.showMenu();
                if (transportType == 0) {
                    bottomView.setUpdateVisibility(LinearLayout.VISIBLE);
                } else {
                    bottomView.setUpdateVisibility(LinearLayout.GONE);
                }
                activity.hideBottomBar();
            }
            editHeader.setVisibility(View.VISIBLE);// 显示编辑头
            TransportListAdapter.selectionMode = true;// 转变模式
            adapter.notifyDataSetChanged();
            if (selectedTasks.size() == adapter.getTaskMap().size()) {
                allSelectCheck.setChecked(true);
            } else {
                allSelectCheck.setChecked(false);
            }
            updateSelectionBar();
        }
    }

    class BottomMenuListener implements LongPressTransportShowBottomView.TransportMenuListener {

        @Override
        public void onMenuShown() {
            // The bottom container's visibility follows the long-press menu, so it takes no space
            // while the menu is hidden.
            bottomContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onMenuHidden() {
            bottomContainer.setVisibility(View.GONE);
        }

        @Override
        public void onDelete() {
            // A confirmation is asked for only when the tab has active tasks. Otherwise the
            // selected tasks are deleted straight away.
            if(adapter.activeTasks.size() > 0) {
                DialogUtils.showConfirm(activity, R.string.info, R.string.transport_delete_info,
                        new DialogUtils.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                deleteSelectedTasks();
                                LogUploader.reportEvent(getString(R.string.category_transportwork), getString(R.string.action_tansport_delect), getString(R.string.content_file));
                                StatReporter.reportTransportHit("delete");
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }else{
                deleteSelectedTasks();
                LogUploader.reportEvent(getString(R.string.category_transportwork), getString(R.string.action_tansport_delect), getString(R.string.content_file));
                StatReporter.reportTransportHit("delete");
            }
        }

        @Override
        public void onUpdate() {
            // A single task is downloaded through FileActionController. Several are handed to
            // TransmissionManager in one call. Either way, handleBack then leaves selection mode.
            if (selectedTasks == null || selectedTasks.size() == 0) return;
            if (selectedTasks.size() == 1) {
                TransportFile transportFile = TransportFile.fromTask(selectedTasks.get(0));
                FileEntity fileEntity = FileEntity.fromTransportFile(transportFile);
                transportHelper.download(fileEntity);
            } else {
                TransmissionManager.getInstance().addTasks(selectedTasks);
            }
            handleBack();
            LogUploader.reportEvent(activity.getString(R.string.category_download), activity.getString(R.string.action_download_disklist), activity.getString(R.string.content_file));
        }
    }

    private void previewFile(FileEntity selectedFile) {
        // Preview must first be allowed by the user's preference, and then by the entity's preview
        // or download permission. The return skips the no-permission toast at the end.
        if (!pathManager.isPreviewSupport(AppContext.userId)) {
            appContext.showToast(R.string.preview_forbidden, Toast.LENGTH_SHORT);
        } else {
            if (selectedFile.canPreview() || selectedFile.canDownload()) {
                if (FileTypeUtils.isImage(selectedFile.path)) {
                    previewPhoto(selectedFile);
                } else {
                    FileActionHelper.openFile(activity, selectedFile, false);
                }
                FavoriteFile.add(selectedFile);
                LogUploader.reportEvent(getString(R.string.category_preview), getString(R.string.action_preview_search), getString(R.string.content_file));
                return;
            }
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
        }
    }


    private void previewPhoto(FileEntity fileEntity) {
        if (fileEntity.canPreview()) {
            ArrayList<FileEntity> image = new ArrayList<>();
            image.add(fileEntity);
            // The single image is stored in FileSelectionHolder at index 0 before
            // PreviewPhotoActivity starts.
            FileSelectionHolder.setSelection(image, 0);
            Intent intent = new Intent(activity, PreviewPhotoActivity.class);
            startActivity(intent);
        } else {
            appContext.showToast(R.string.no_permission_preivew, Toast.LENGTH_SHORT);
        }
    }

    private void refreshAll() {
        // Starts every task in the adapter and flips the pause-all label.
        adapter.startAll();
        togglePauseAllText();
    }

    private void showClearEndedDialog() {
        // Only the message differs by tab: download text on tab 0, upload text on tab 1.
        int infoId = transportType == 0 ? R.string.download_delete_info : R.string.upload_delete_info;
        DialogUtils.showConfirm(activity, R.string.info, infoId,
                new DialogUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        clearEndedTasks();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private boolean isCurrentTab(TaskInfo info) {
        // && binds tighter than ||, so this reads as (D and tab 0) or (U and tab 1). Any other
        // direction returns false.
        return info.direction.equals(TaskInfo.Direction.D.toString()) && transportType == 0 ||
                info.direction.equals(TaskInfo.Direction.U.toString()) && transportType == 1;
    }

    /**
     * Static, so it holds no reference to the fragment. It reaches state only through the static
     * transportType and AppContext.userId.
     */
    public static class TaskLoader extends AsyncTaskLoader {

        public TaskLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            return queryTasks();
        }

        public List<TaskInfo> queryTasks() {
            return TaskInfo.loadByUidAndDirection(AppContext.userId, TransportNewFragment.transportType);
        }
    }

    public void scanMediaFile(Context context, String path) {
        // Asks the media scanner to index the single path, with no MIME type and no completion
        // callback.
        MediaScannerConnection.scanFile(context, new String[] {path},
                null, null);
    }

    private void switchTab(int type) {
        if (type == 0) {
            StatReporter.reportTyped("page_click", "transport_download");
        } else {
            StatReporter.reportTyped("page_click", "transport_download");
        }
        // Selection mode is left before the tab changes, so checks from one tab never carry over
        // to the other.
        exitSelectionMode();// 隐藏头
        transportType = type;
        moveUnderline(transportType);
        // Tasks for the new tab are queried on the calling thread, and upload tasks get
        // displayType 2 before being added. An open bottom menu is hidden and the activity's
        // bottom bar restored.
        List<TaskInfo> tasks = TaskInfo.loadByUidAndDirection(AppContext.userId, transportType);
        adapter.setDirection(transportType);
        for (TaskInfo taskInfo : tasks) {
            if (transportType == 1) {
                taskInfo.displayType = 2;
            }
            adapter.addTask(taskInfo);
        }
        notifyAdapterChanged();
        adapter.refreshStartAllButton();
        if(bottomView.isMenuShowing()) {
            bottomView.hideMenu();
            activity.showBottomBar();
        }
    }
}
