/*
 * Shows the current user's transfer tasks for one direction at a time and keeps the list in step
 * with TransmissionManager callbacks. The static transportMode is the shared switch: tab clicks,
 * the Loader, belongsToCurrentTab and deleteCompletedTasks all read it, and onDestroy puts it back
 * to 0. Rows reach TransportListAdapter by three paths: the Loader restarted in each onStart,
 * direct database reads on tab clicks, and per-task state and progress callbacks. A long press
 * enters selection mode, whose checked states live in static adapter fields keyed by task id and
 * are mirrored in selectedTasks; every exit path clears both.
 */
package com.zalsatec.controller.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.LDFragmentActivity;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.HashJob;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.adapter.TransportListAdapter;
import com.zalsatec.view.dialog.ResDialog;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists transfer tasks in two tabs, downloads (mode 0) and uploads (mode 1), and registers with
 * TransmissionManager so state and progress callbacks update the list while the activity lives.
 */
public class TransportSpaceActivity extends LDFragmentActivity implements LoaderManager.LoaderCallbacks<List<TaskInfo>>, View.OnClickListener, TaskListener {
    /**
     * Static so the static TransportTaskLoader can read it; it is therefore also shared by every
     * instance of this activity until onDestroy resets it.
     */
    private static int transportMode = 0;
    private ImageButton backButton = null;
    private ListView listView;
    private RadioButton downloadRadio;
    private RadioButton uploadRadio;
    private RelativeLayout bottomLayout = null;
    private Button cleanCompletedButton = null;
    private Button cleanMoreButton = null;
    private TextView selectedCountText = null;
    private TransportListAdapter taskAdapter = null;
    private View emptyView;
    private AppContext appContext;
    private RelativeLayout editHeader = null;
    private CheckBox allSelectBox = null;
    /**
     * Tasks checked in selection mode, kept in step with TransportListAdapter's checked-state map;
     * the select-all handler uses contains so a task is never added twice.
     */
    private ArrayList<TaskInfo> selectedTasks = new ArrayList<>();
    /**
     * Non-cancelable loading dialog shared by the unfinished-task scan and both delete operations.
     */
    private Dialog progressDialog;
    private TaskItemClickListener itemListener;
    /**
     * Singleton kept in a field so onDestroy removes the same listener that onCreate registers.
     */
    public TransmissionManager mTransmissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_transport);
        itemListener = new TaskItemClickListener();
        appContext = AppContext.getInstance();
        //添加传输监听
        mTransmissionManager = TransmissionManager.getInstance();
        // From here on onStateChanged and onProgressChanged may arrive for tasks of either
        // direction, which is why each callback filters with belongsToCurrentTab.
        mTransmissionManager.addListener(this);
         initUnderline();
        downloadRadio = (RadioButton) findViewById(R.id.rb_download);
        uploadRadio = (RadioButton) findViewById(R.id.rb_upload);

        this.listView = (ListView) findViewById(R.id.transport_listview);
        this.selectedCountText = (TextView) findViewById(R.id.count_selected);
        this.selectedCountText.setText(R.string.transport_selectno);
        this.backButton = (ImageButton) findViewById(R.id.back);

        this.allSelectBox = (CheckBox) findViewById(R.id.all_select);
        this.allSelectBox.setOnClickListener(this);

        this.taskAdapter = new TransportListAdapter(this);
        this.emptyView = findViewById(R.id.empty_view);
        this.bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
        this.cleanMoreButton = (Button) findViewById(R.id.clean_more);
        this.cleanCompletedButton = (Button) findViewById(R.id.clean_completed);
        this.editHeader = (RelativeLayout) findViewById(R.id.transport_edit_header);
        progressDialog = new Dialog(this, R.style.noback_dialog);
        progressDialog.setContentView(R.layout.loading_dialog_content_view);
        progressDialog.setOwnerActivity(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        this.listView.setAdapter(this.taskAdapter);
        this.listView.setEmptyView(this.emptyView);
        this.listView.setOnItemLongClickListener(itemListener);
        this.listView.setOnItemClickListener(itemListener);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow only leaves selection mode; unlike onBackPressed it never
                // finishes the activity.
                if (editHeader.getVisibility() == View.VISIBLE) {
                    toggleEditButtons();
                    editHeader.setVisibility(View.GONE);
                    TransportListAdapter.resetCheckedStates();
                    selectedTasks.clear();
                    TransportListAdapter.selectionMode = false;
                    notifyAdapterDataChanged();
                }
            }
        });

        cleanCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatReporter.reportTransportHit("delete");
                deleteCompletedTasks();
                LogUploader.reportEvent(getString(R.string.category_transportwork), getString(R.string.action_tansport_delect_finish), getString(R.string.content_file));
            }
        });
        cleanMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StatReporter.reportTransportHit("delete");
                deleteSelectedTasks();
                LogUploader.reportEvent(getString(R.string.category_transportwork), getString(R.string.action_tansport_delect), getString(R.string.content_file));

            }
        });
        downloadRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportTyped("page_click", "transport_download");
                // Drops any selection first so checked ids and selectedTasks never span both tabs.
                cancelTransportHeader();
                // Set before the database read below and before later belongsToCurrentTab checks,
                // both of which use the new value.
                transportMode = 0;
                animateTabTo(transportMode);
                // Tasks are added to the adapter after the type is switched. Whether addTask
                // replaces the old tab's entries depends on setDirection.
                List<TaskInfo> taskInfoList = TaskInfo.loadByUidAndDirection(AppContext.userId, transportMode);

                taskAdapter.setDirection(0);
                for (TaskInfo task : taskInfoList) {
                    taskAdapter.addTask(task);
                }
                notifyAdapterDataChanged();
                taskAdapter.refreshStartAllButton();
            }
        });
        uploadRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportTyped("page_click", "transport_upload");
                cancelTransportHeader();
                transportMode = 1;
                animateTabTo(transportMode);
                // Same sequence as the download tab with mode 1; the list is read directly on the
                // click's thread rather than through the Loader.
                List<TaskInfo> taskInfoList = TaskInfo.loadByUidAndDirection(AppContext.userId, transportMode);

                taskAdapter.setDirection(1);
                for (TaskInfo task : taskInfoList) {
                    taskAdapter.addTask(task);
                }
                notifyAdapterDataChanged();
                taskAdapter.refreshStartAllButton();
            }
        });
        // The scan runs only while the stored flag is 1; the flag is set back to 0 only by either
        // button of the resume dialog, so if no qualifying tasks are found the flag stays 1 and
        // the scan repeats on the next onCreate.
        if (AppPreferences.getInstance().getPausedTaskFlag() == 1) {
            checkPausedTasks();
        }
        //初始化Loader
        getLoaderManager().initLoader(221, null, this);


    }

    private ImageView underlineView;
    private int screenWidth;

    private void initUnderline() {//初始化头部平移动画条
        underlineView = (ImageView) findViewById(R.id.iv_common_underline);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Offset that centres the indicator within the left half: half the screen width minus
        // dpToPx(60), halved. With screenWidth 1080 and dpToPx returning 180, w = (540 - 180) / 2
        // = 180 pixels.
        int w = ((screenWidth / 2) - FileUtils.dpToPx(this, 60.0F)) / 2;
        Matrix matrix = new Matrix();
        // Applied through the image matrix, so this start offset is separate from the view
        // translation that animateTabTo adds later.
        matrix.postTranslate(w, 0);
        underlineView.setImageMatrix(matrix);
    }

    /**
     * Index of the tab the underline currently sits under; it is the start point of the next
     * animation.
     */
    private float tabOffset = 0;

    private void animateTabTo(int currentTab) {//平移动画方法
        // Slides from the previous tab's half-screen position to the new one; with screenWidth
        // 1080, moving from tab 0 to tab 1 animates x from 0 to 540. setFillAfter keeps the view
        // drawn at the end position, since the animation alone does not move it.
        TranslateAnimation animation = new TranslateAnimation(tabOffset * screenWidth / 2, screenWidth * currentTab / 2, 0, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        underlineView.startAnimation(animation);
        tabOffset = currentTab;
    }

    @SuppressLint("StaticFieldLeak")
    void checkPausedTasks() {

        AsyncTask task = new AsyncTask<Void, Void, List<TaskInfo>>() {

            @Override
            protected void onPreExecute() {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }

            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                List<TaskInfo> tasks = TaskInfo.loadAllByUid(AppContext.userId);
                List<TaskInfo> pausedTasks = new ArrayList<>();
                if (tasks != null) {
                    for (TaskInfo task : tasks) {
                        // Any state other than 16 qualifies, not one particular state.
                        if (task.state != 16) {
                            pausedTasks.add(task);
                        }
                    }
                }
                return pausedTasks;
            }

            @Override
            protected void onPostExecute(final List<TaskInfo> pausedTasks) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // Only current-tab tasks are shown here; tasks of the other direction appear when
                // that tab is opened.
                for (TaskInfo task : pausedTasks) {
                    if (belongsToCurrentTab(task)) {
                        taskAdapter.addTask(task);
                    }
                }
                notifyAdapterDataChanged();
                // No dialog when nothing qualifies, which leaves the stored flag unchanged.
                if (pausedTasks != null && pausedTasks.size() > 0) {
                    ResDialog.Builder builder = new ResDialog.Builder(TransportSpaceActivity.this);
                    builder.setTitle(R.string.info);
                    builder.setMessage(getString(R.string.task_paused_count, pausedTasks.size()));
                    builder.setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Hands all collected tasks, both directions, back to
                            // TransmissionManager; the flag is cleared on either button so the
                            // prompt does not return.
                            TransmissionManager.getInstance().addTasks(pausedTasks);
                            dialog.dismiss();
                            AppPreferences.getInstance().setPausedTaskFlag(0);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppPreferences.getInstance().setPausedTaskFlag(0);
                        }
                    });
                    ResDialog delDialog = builder.create();
                    delDialog.setOwnerActivity(TransportSpaceActivity.this);
                    delDialog.setCanceledOnTouchOutside(false);
                    delDialog.show();
                }
            }
        };
        task.execute();
    }

    @SuppressLint("StaticFieldLeak")
    void deleteCompletedTasks() {
        AsyncTask<Void, Void, List<TaskInfo>> task = new AsyncTask<Void, Void, List<TaskInfo>>() {

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                List<TaskInfo> tasks = TaskInfo.loadByUidAndDirection(AppContext.userId, transportMode);
                for (TaskInfo task : tasks) {
                    // State 16 is also the state at which onStateChanged stamps completedTime.
                    if (task.state == 16) {
                        task.delete();
                    }
                }
                return tasks;
            }

            @Override
            protected void onPostExecute(List<TaskInfo> tasks) {
                for (TaskInfo t : tasks) {
                    if (t.state == 16) {
                        taskAdapter.removeTask(t);
                    }
                }
                // rebuildLists follows the removals, the same pairing used in deleteSelectedTasks
                // and in onStateChanged's state 32 branch.
                taskAdapter.rebuildLists();
                notifyAdapterDataChanged();
                dismissProgress();
            }

        };

        task.execute();
    }

    @SuppressLint("StaticFieldLeak")
    void deleteSelectedTasks() {
        AsyncTask<Void, Void, List<TaskInfo>> task = new AsyncTask<Void, Void, List<TaskInfo>>() {

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected List<TaskInfo> doInBackground(Void... params) {
                // Same list object as the field, not a copy, so onPostExecute's removals must run
                // before selectedTasks.clear() and before DeleteAllState, whose onBackPressed path
                // also clears it.
                List<TaskInfo> deleteTasks = selectedTasks;
                for (TaskInfo task : deleteTasks) {
                    if (task.state == 2 || task.state == 4 || task.state == 8) {
                        appContext.cancelTask(task);
                    }
                    task.delete();
                }
                return deleteTasks;
            }

            @Override
            protected void onPostExecute(List<TaskInfo> tasks) {
                for (TaskInfo t : tasks) {
                    taskAdapter.removeTask(t);
                }
                // Counter text and select-all box are reset because nothing is selected after the
                // deletion.
                selectedCountText.setText(R.string.transport_selectedno);
                allSelectBox.setChecked(false);
                taskAdapter.rebuildLists();
                // When the deletion emptied the list, this leaves selection mode through
                // onBackPressed; otherwise selection mode stays on with nothing checked.
                DeleteAllState();
                notifyAdapterDataChanged();
                selectedTasks.clear();
                dismissProgress();
            }

        };

        task.execute();
    }

    @Override
    public void onBackPressed() {
        // In selection mode a back press only leaves the mode, restoring the buttons and clearing
        // checked states; outside it the activity finishes.
        if (this.editHeader.getVisibility() == View.VISIBLE) {
            toggleEditButtons();
            this.editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            this.selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
            notifyAdapterDataChanged();
        } else {
            finish();
        }
    }

    /**
     * Leaves selection mode without refreshing the adapter; its callers, the tab handlers and
     * reload, load or refresh data right after.
     */
    public void cancelTransportHeader() {
        if (this.editHeader.getVisibility() == View.VISIBLE) {
            toggleEditButtons();
            this.editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            this.selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can use it; the bottom bar is hidden
     * whenever the adapter has no rows.
     */
    public void notifyAdapterDataChanged() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TransportSpaceActivity.this.taskAdapter.notifyDataSetChanged();
                if (TransportSpaceActivity.this.taskAdapter.getCount() == 0) {
                    TransportSpaceActivity.this.bottomLayout.setVisibility(View.GONE);
                } else {
                    TransportSpaceActivity.this.bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so the next instance starts with mode 0, since the static field outlives this
        // activity; the loader and listener cleanup below pair with onCreate.
        transportMode = 0;
        //清除Loader
        getLoaderManager().destroyLoader(221);
        //取消传输监听
        mTransmissionManager.removeListener(this);
    }

    //全选点击
    @Override
    public void onClick(View v) {
        // The cast relies on allSelectBox being the only view given this listener. Checking
        // applies true to every key in the adapter's task map and adds missing tasks; unchecking
        // writes false for every key and removes those tasks.
        CheckBox selectAll = (CheckBox) v;
        if (selectAll.isChecked()) {
            Iterator it = taskAdapter.getTaskMap().keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                TaskInfo taskInfo = taskAdapter.getTaskMap().get(key);
                TransportListAdapter.getCheckedStates().put(key, true);

                // contains keeps selectedTasks free of duplicates when some items were already
                // checked one by one.
                if (!selectedTasks.contains(taskInfo)) {
                    selectedTasks.add(taskInfo);
                }
            }
            updateSelectionState();
        } else {
            Iterator it = taskAdapter.getTaskMap().keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                TaskInfo taskInfo = taskAdapter.getTaskMap().get(key);
                TransportListAdapter.getCheckedStates().put(key, false);

                if (selectedTasks.contains(taskInfo)) {
                    selectedTasks.remove(taskInfo);
                }
            }
            updateSelectionState();
        }
    }

    /**
     * In selection mode a tap toggles the item; otherwise it opens the task's file or folder. A
     * long press enters selection mode and checks the pressed item.
     */
    class TaskItemClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        @SuppressLint("StringFormatMatches")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is never treated as a task.
            if (position == 0) {
                return;
            }
            TaskInfo task = (TaskInfo) taskAdapter.getItem(position);
            // A row without a task object goes to toggleAllTasks with its position instead of
            // being opened or selected.
            if (task == null) {
                taskAdapter.toggleAllTasks(position);
                return;
            }

            if (TransportListAdapter.selectionMode) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_select);
                checkBox.toggle();
                // Selection is keyed by task.id, the same key the select-all handler reads from
                // the task map.
                TransportListAdapter.getCheckedStates().put(task.id, checkBox.isChecked());

                if (checkBox.isChecked()) {
                    selectedTasks.add(task);
                } else {
                    selectedTasks.remove(task);
                }

                // Select-all is ticked only when the selection size equals the task map size, e.g.
                // 3 of 3; 2 of 3 unticks it.
                if (selectedTasks.size() == taskAdapter.getTaskMap().size()) {
                    allSelectBox.setChecked(true);
                } else {
                    allSelectBox.setChecked(false);
                }
                selectedCountText.setText(String.format(getString(R.string.selected_count), selectedTasks.size()));
            } else {// 点开文件那么预览文件
                // Folder tasks open only if the folder exists at download root + "/" + pathType +
                // remoteUrl; otherwise the tap does nothing beyond the reporting below.
                if (task.isFolderTask == 1) {
                    String filePath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + task.pathType + task.remoteUrl;
                    File file = new File(filePath);
                    if (file.exists()) {
                        Intent intent = new Intent(TransportSpaceActivity.this, FileBrowserOfflineActivity.class);
                        intent.putExtra("path", task.remoteUrl);
                        intent.putExtra("pathType", task.pathType);
                        TransportSpaceActivity.this.startActivity(intent);
                    }
                } else {
                    File f = new File(task.localPath);
                    // Non-folder tasks use localPath, which must be an existing regular file; a
                    // directory or missing path shows the not-exist toast.
                    if (f.exists() && f.isFile()) {
                        if (!FileTypeUtils.canOpen(TransportSpaceActivity.this, f.getPath())) {
                            Toast.makeText(TransportSpaceActivity.this, R.string.file_format_not_support, Toast.LENGTH_SHORT).show();
                        } else {
                            // For downloads the local path is compared with the path built from
                            // the download root and getSpacePath; an exact match opens the cached
                            // copy, anything else goes through the preview check on task.id.
                            if (task.direction.equals(TaskInfo.Direction.D.toString())) {
                                String downloadPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/" + AppPreferences.getInstance().getSpacePath(task.pathType, task.prefixNeid, task.remoteUrl);
                                if (task.localPath.equals(downloadPath)) {
                                    FileActionHelper.openCachedFile(TransportSpaceActivity.this, f);
                                } else {
                                    if (FileTypeUtils.isPreviewableDownload(task.id)) {
                                        FileEntity file = FileEntity.fromTaskInfo(task);
                                        FileActionHelper.openFile(TransportSpaceActivity.this, file, false, true);
                                    } else {
                                        FileActionHelper.openWithExternalApp(TransportSpaceActivity.this, f);
                                    }
                                }

                            } else {
                                if (FileTypeUtils.isPreviewableUpload(task.id)) {
                                    FileEntity file = FileEntity.fromTaskInfo(task);
                                    FileActionHelper.openFile(TransportSpaceActivity.this, file, false, true);
                                } else {
                                    FileActionHelper.openWithExternalApp(TransportSpaceActivity.this, f);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(TransportSpaceActivity.this, R.string.error_native_noexist, Toast.LENGTH_SHORT).show();
                    }
                }
                // Reported for every tap outside selection mode, whether or not anything was
                // opened.
                LogUploader.reportEvent(getString(R.string.category_preview), getString(R.string.action_preview_transport), getString(R.string.content_file));
                StatReporter.reportTransportHit("preview");
            }
        }

        @SuppressLint("StringFormatMatches")
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the first long press acts; later long presses in selection mode just return
            // true.
            if (!TransportListAdapter.selectionMode) {
                toggleEditButtons();
                editHeader.setVisibility(View.VISIBLE);
                TransportListAdapter.selectionMode = true;
                // notifyDataSetChanged is called directly here, not through
                // notifyAdapterDataChanged, so the bottom bar visibility is left unchanged.
                TransportSpaceActivity.this.taskAdapter.notifyDataSetChanged();
                TaskInfo task = (TaskInfo) taskAdapter.getItem(position);
                // Selection mode is already on at this point, so a row without a task leaves the
                // mode on with nothing checked, and the false return does not consume the press.
                if (task == null) {
                    return false;
                }

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_select);
                checkBox.setChecked(true);
                TransportListAdapter.getCheckedStates().put(task.id, checkBox.isChecked());
                selectedTasks.add(task);
                if (selectedTasks.size() == taskAdapter.getTaskMap().size()) {
                    allSelectBox.setChecked(true);
                } else {
                    allSelectBox.setChecked(false);
                }
                selectedCountText.setText(String.format(getString(R.string.selected_count), selectedTasks.size()));
            }
            // Returning true consumes the press so no item click follows it.
            return true;
        }
    }

    /**
     * Flips each button's visibility rather than setting it, so it must run exactly once on
     * entering and once on leaving selection mode; the long press and all three exit paths here
     * each call it once.
     */
    private void toggleEditButtons() {
        if (this.cleanMoreButton.getVisibility() == View.VISIBLE) {
            this.cleanMoreButton.setVisibility(View.GONE);
        } else {
            this.cleanMoreButton.setVisibility(View.VISIBLE);
        }
        if (this.cleanCompletedButton.getVisibility() == View.VISIBLE) {
            this.cleanCompletedButton.setVisibility(View.GONE);
        } else {
            this.cleanCompletedButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        // reload runs on every start, including the first after onCreate, so the list is reloaded
        // whenever the activity becomes visible.
        super.onStart();
        //重新加载数据
        reload();
    }

    private void updateSelectionState() {
        notifyAdapterDataChanged();
        // Uses the transport_selected string, while item taps format selected_count.
        selectedCountText.setText(String.format(getString(R.string.transport_selected), selectedTasks.size()));
    }

    @Override
    public void onStateChanged(final TaskInfo info) {
        // State 32 removes the task from the current tab and returns early, skipping the final
        // updateTask so the removed task is not written back into the adapter.
        if (info.state == 32) {
            if (belongsToCurrentTab(info)) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TransportSpaceActivity.this.taskAdapter.removeTask(info);
                        TransportSpaceActivity.this.taskAdapter.rebuildLists();
                        notifyAdapterDataChanged();
                    }
                });

            }
            return;
        }
        if (info.state == 16) {
            // Stamps completion with the current time: milliseconds are divided down to seconds
            // and timeStamp2Date appends "000" back, so the stored text has whole-second precision
            // in the default pattern.
            info.completedTime = timeStamp2Date(String.valueOf(System.currentTimeMillis() / 1000), "");
            info.update();
            if (info.direction.equals(TaskInfo.Direction.D.toString())) {
                // Downloads of document types get a content hash recorded, media types get a media
                // scan, other types get neither.
                if (FileTypeUtils.isWordFile(info.id) || FileTypeUtils.isExcelFile(info.id) || FileTypeUtils.isPptFile(info.id) || FileTypeUtils.isTextFile(info.id) || FileTypeUtils.isPdfFile(info.id)) {
                    // A task without prefixNeid is in the user's own space (no owner folder in the path).
                    if (StringUtils.isEmpty(info.prefixNeid)) {
                        final String filePath = info.id;
                        String userPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId);
                        String localPath;
                        // info.id may already hold the absolute local path. Otherwise the path
                        // is built from the user root and pathType.
                        if (info.id.indexOf(userPath) != -1) {
                            localPath = filePath;
                        } else {
                            // With root U and an id of "/a.pdf" that does not contain U, localPath
                            // becomes U + "/" + pathType + "/a.pdf".
                            localPath = userPath + "/" + info.pathType + info.id;
                        }
                        File fd = new File(localPath);
                        // The hash job is saved only when the file exists at that path.
                        if (fd.exists()) {
                            HashJob job = HashJob.fromTask(info);
                            job.digest = FileHasher.hashFile(fd);
                            job.save();
                        }

                    }
                } else if (FileTypeUtils.isMediaFile(info.id)) {
                    final String filePath = info.id;
                    String userPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId);
                    if (StringUtils.isEmpty(info.prefixNeid)) {
                        // Without prefixNeid the path is built as in the hashing branch; with one,
                        // getSpacePath builds the part after the root.
                        scanFileAsync(AppContext.getInstance(), userPath + "/" + info.pathType + filePath);
                    } else {
                        scanFileAsync(AppContext.getInstance(), userPath + "/" + AppPreferences.getInstance().getSpacePath(info.pathType, info.prefixNeid, info.remoteUrl));
                    }
                }
            }
        } else if (info.state == 64 && TaskInfo.ERROR_LOCK_BY_OTHER.equals(info.error)) {
            // The error text itself is shown, posted to the UI thread; the task is still updated
            // in the list below.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TransportSpaceActivity.this, info.error, Toast.LENGTH_LONG).show();
                }
            });
        }
        // Reached for every state except 32, including 16 and 64, so the row reflects the new
        // state.
        if (belongsToCurrentTab(info)) {
            taskAdapter.updateTask(info);
            notifyAdapterDataChanged();
        }
    }

    /**
     * Asks the system media scanner to index the file through a broadcast; the URI is built with
     * this activity, while ctx only sends the broadcast.
     */
    public void scanFileAsync(Context ctx, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        scanIntent.setData(FileUtils.getFileUri(this, new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }

    @Override
    public void onProgressChanged(TaskInfo info) {
        if (belongsToCurrentTab(info)) {
            long currentTime = System.currentTimeMillis();
            // Progress redraws are throttled to one every 500 ms per task. reservedLongAd (the
            // task's last redraw time) is updated only when a redraw happens.
            if (currentTime - info.reservedLongAd > 500) {
                taskAdapter.updateTask(info);
                notifyAdapterDataChanged();
                info.reservedLongAd = currentTime;
            }
        }
    }

    /**
     * Restarts the loader and calls forceLoad because TransportTaskLoader does not override
     * onStartLoading, so an AsyncTaskLoader would not begin loading on its own; exceptions from
     * either call are swallowed.
     */
    public void reload() {
        //重新加载数据
        try {
            // The id must match initLoader in onCreate and destroyLoader in onDestroy.
            getLoaderManager().restartLoader(221, null, this).forceLoad();
            cancelTransportHeader();
        } catch (Exception e) {

        }
    }

    @Override
    public Loader<List<TaskInfo>> onCreateLoader(int id, Bundle args) {
        //用TransportTaskLoader来加载数据
        return new TransportTaskLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<TaskInfo>> loader, List<TaskInfo> data) {
        // Uses the current static mode, which equals the mode the loader read unless the tab
        // changed while it ran.
        this.taskAdapter.setDirection(transportMode);
        for (TaskInfo task : data) {
            this.taskAdapter.addTask(task);
        }
        notifyAdapterDataChanged();
        this.taskAdapter.refreshStartAllButton();
    }

    @Override
    public void onLoaderReset(Loader<List<TaskInfo>> loader) {

    }

    /**
     * True only for direction D with mode 0 or U with mode 1 (&& binds before ||); a task with any
     * other direction string is never shown.
     */
    private boolean belongsToCurrentTab(TaskInfo taskInfo) {
        boolean modeMatched = taskInfo.direction.equals(TaskInfo.Direction.D.toString()) && transportMode == 0 ||
                taskInfo.direction.equals(TaskInfo.Direction.U.toString()) && transportMode == 1;
        return modeMatched;

    }

    @Override
    public void showProgress() {
        if (this.progressDialog != null) {
            this.runOnUiThread(new Runnable() {// 更新UI
                @Override
                public void run() {
                    TransportSpaceActivity.this.progressDialog.show();
                }
            });
        }
    }

    @Override
    public void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.runOnUiThread(new Runnable() {// 更新UI
                @Override
                public void run() {
                    try {
                        TransportSpaceActivity.this.progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Converts a seconds timestamp string to text by appending "000" to make milliseconds, so "90"
     * becomes 90000 ms. Null, empty or the text "null" give "", a null or empty format falls back
     * to yyyy-MM-dd HH:mm:ss, and a non-numeric timestamp throws NumberFormatException from
     * Long.valueOf. SimpleDateFormat uses the default locale and time zone.
     */
    public static String timeStamp2Date(String timestamp, String format) {
        if (timestamp == null || timestamp.isEmpty() || timestamp.equals("null")) {
            return "";
        }
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        java.sql.Date date = new Date(Long.valueOf(timestamp + "000"));
        return sdf.format(date);
    }

    /**
     * As a static nested class it holds no reference to the activity; it reads the mode through
     * the static transportMode when the load runs.
     */
    public static class TransportTaskLoader extends AsyncTaskLoader {

        public TransportTaskLoader(Context context) {
            super(context);
        }

        /**
         * Runs on the background thread managed by AsyncTaskLoader.
         */
        @Override
        public List<TaskInfo> loadInBackground() {
            return this.loadTasks();
        }

        public List<TaskInfo> loadTasks() {
            return TaskInfo.loadByUidAndDirection(AppContext.userId, transportMode);
        }
    }

    /**
     * Called after a bulk delete; when no rows remain it goes through onBackPressed, which in
     * selection mode only leaves the mode rather than finishing.
     */
    public void DeleteAllState() {// 列表已空时调用返回处理
        if (taskAdapter.getCount() == 0) {
            onBackPressed();
        }
    }

}
