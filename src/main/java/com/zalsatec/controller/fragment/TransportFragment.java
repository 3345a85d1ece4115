/*
 * Shows the signed-in user's transfer tasks as a list with a download tab and an upload tab, keeps
 * it current from task callbacks, and offers multi-select deletion. Tasks come from TaskInfo
 * queries: a loader fills the list on start, and each tab click reloads it directly. The static
 * currentType field holds the active tab and is read by the loader, the radio handlers and
 * isCurrentTab, which filters incoming events. Selection mode is spread over the static
 * TransportListAdapter.selectionMode flag, the adapter's checked-state map, the edit header's
 * visibility and the selectedTasks list, and every path into or out of edit mode updates them
 * together. Deleting and restoring tasks runs in AsyncTasks that show a loading dialog and update
 * the adapter when they finish.
 */
package com.zalsatec.controller.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalsatec.controller.activity.FileBrowserOfflineActivity;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.view.adapter.TransportListAdapter;
import com.zalsatec.view.dialog.ResDialog;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TransportFragment
        extends Fragment
        implements android.app.LoaderManager.LoaderCallbacks,
                   View.OnClickListener,
                   MainActivity.BackPressListener,
                   TaskListener {

    private LDFragmentActivity activity;
    private AppContext appContext;
    private ImageButton backButton = null;
    private ListView listView;
    private View emptyView;
    private RelativeLayout editHeader;
    private RelativeLayout bottomLayout = null;
    private TextView selectedCountText = null;
    private Button cleanCompletedButton = null;
    private Button cleanMoreButton = null;
    private CheckBox allSelectBox;
    /**
     * Tasks ticked in selection mode; cancelAndDeleteSelected reads this list on its background
     * thread, and leaving edit mode clears it.
     */
    private ArrayList<TaskInfo> selectedTasks = new ArrayList<>();
    private TransportListAdapter adapter = null;
    /**
     * Active tab, 0 for downloads and 1 for uploads, matching isCurrentTab. It is static so
     * TransportLoader can read it without a fragment reference, and onDestroy resets it to 0.
     */
    private static int currentType = 0;
    /**
     * Non-cancelable loading dialog shared by the paused-task load and both delete tasks; built in
     * onViewCreated, so it is null before then.
     */
    private Dialog loadingDialog;
    private RadioButton downloadRadio;
    private RadioButton uploadRadio;
    /**
     * One handler serves both the click and long-click listeners of the list, created in onCreate
     * before the view is built.
     */
    private ItemClickHandler itemClickHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.appContext = AppContext.getInstance();
        this.activity = (LDFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.itemClickHandler = new ItemClickHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the layout's root layout params are not applied against
        // the container.
        return inflater.inflate(R.layout.layout_transport, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Placed first because it reads the screen width that animateIndicator later uses to slide
        // the underline.
        initIndicator(view);
        this.downloadRadio = (RadioButton) view.findViewById(R.id.rb_download);
        this.uploadRadio = (RadioButton) view.findViewById(R.id.rb_upload);

        this.listView = (ListView) view.findViewById(R.id.transport_listview);
        this.selectedCountText = (TextView) view.findViewById(R.id.count_selected);
        this.selectedCountText.setText(R.string.transport_selectno);
        this.backButton = (ImageButton) view.findViewById(R.id.back);
        this.allSelectBox = (CheckBox) view.findViewById(R.id.all_select);
        this.allSelectBox.setOnClickListener(this);
        this.adapter = new TransportListAdapter(this.activity);
        this.emptyView = view.findViewById(R.id.empty_view);
        this.bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom);
        this.cleanMoreButton = (Button) view.findViewById(R.id.clean_more);
        this.cleanCompletedButton = (Button) view.findViewById(R.id.clean_completed);
        this.editHeader = (RelativeLayout) view.findViewById(R.id.transport_edit_header);
        // The dialog is bound to the owning activity and cannot be dismissed by the user, so only
        // hideLoading or showPausedList closes it.
        this.loadingDialog = new Dialog(this.activity, R.style.noback_dialog);
        this.loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        this.loadingDialog.setOwnerActivity(this.getActivity());
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setCanceledOnTouchOutside(false);

        this.listView.setAdapter(this.adapter);
        this.listView.setEmptyView(this.emptyView);
        // Long press enters selection mode; a normal click then toggles rows instead of opening
        // them.
        this.listView.setOnItemLongClickListener(this.itemClickHandler);
        this.listView.setOnItemClickListener(this.itemClickHandler);
        // Back arrow in the edit header leaves selection mode with the same steps as handleBack,
        // but never closes the app when not editing.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editHeader.getVisibility() == View.VISIBLE) {
                    toggleEditButtons();
                    editHeader.setVisibility(View.GONE);
                    TransportListAdapter.resetCheckedStates();
                    selectedTasks.clear();
                    TransportListAdapter.selectionMode = false;
                    refreshList();
                }
            }
        });
        this.cleanCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportTransportHit("delete");
                deleteCompletedTasks();
                LogUploader.reportEvent(
                        getString(R.string.category_transportwork),
                        getString(R.string.action_tansport_delect_finish),
                        getString(R.string.content_file));
            }
        });
        this.cleanMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportTransportHit("delete");
                cancelAndDeleteSelected();
                LogUploader.reportEvent(
                        getString(R.string.category_transportwork),
                        getString(R.string.action_tansport_delect),
                        getString(R.string.content_file));
            }
        });

        // Switching tabs first leaves edit mode so ticks from one direction never carry into the
        // other. The tab's tasks are then queried here on the UI thread, not through the loader.
        this.downloadRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportTyped("page_click", "transport_download");
                exitEditMode();
                TransportFragment.currentType = 0;
                animateIndicator(currentType);

                List<TaskInfo> tasks = TaskInfo.loadByUidAndDirection(AppContext.userId, currentType);
                // setDirection runs before the tasks are added so the adapter knows which
                // direction the rows belong to.
                adapter.setDirection(0);
                for (TaskInfo task : tasks) {
                    adapter.addTask(task);
                }
                refreshList();
                adapter.refreshStartAllButton();
            }
        });

        this.uploadRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportTyped("page_click", "transport_upload");
                exitEditMode();
                TransportFragment.currentType = 1;
                animateIndicator(currentType);

                List<TaskInfo> tasks = TaskInfo.loadByUidAndDirection(AppContext.userId, currentType);
                adapter.setDirection(1);
                for (TaskInfo task : tasks) {
                    adapter.addTask(task);
                }
                refreshList();
                adapter.refreshStartAllButton();
            }
        });

        // Runs on every view creation, so returning to this screen can show the resume prompt
        // again.
        loadPausedTasks();
    }

    /**
     * Tab index (0 or 1) where the underline currently sits, saved so the next animation starts
     * from there.
     */
    private float indicatorOffset;
    private ImageView underlineImage;
    private int screenWidth;

    /**
     * Places the tab underline in the middle of the left half of the screen. The offset is a
     * quarter of the space left after a 60 dp span: on a 1080 px wide screen at density 3, 60 dp
     * is 180 px, so (540 - 180) / 2 = 180 px.
     */
    private void initIndicator(View view) {
        this.underlineImage = (ImageView) view.findViewById(R.id.iv_common_underline);
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        int offset = (this.screenWidth / 2 - FileUtils.dpToPx(this.activity, 60.0F)) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        this.underlineImage.setImageMatrix(matrix);
    }

    /**
     * Slides the underline from the old tab's half of the screen to the new one's, in steps of
     * half the screen width. On a 1080 px screen, going from tab 0 to tab 1 moves it from 0 to 540
     * px. setFillAfter keeps it at the end position once the animation stops.
     */
    private void animateIndicator(int newOffset) {
        TranslateAnimation animation = new TranslateAnimation(
                this.indicatorOffset * this.screenWidth / 2,
                newOffset * this.screenWidth / 2,
                0,
                0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        this.underlineImage.startAnimation(animation);
        this.indicatorOffset = newOffset;
    }

    /**
     * Loads, off the UI thread, every task of the user whose state is not 16, in both directions.
     * The current tab's tasks go into the list, and if any exist the user is asked whether to hand
     * all of them to TransmissionManager again.
     */
    @SuppressLint("StaticFieldLeak")
    void loadPausedTasks() {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                // Shows the loading dialog only if it is not already up, so a second call does not
                // show it twice.
                if (loadingDialog != null) {
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] paramArrayOfParams) {
                return loadPausedList((Void[]) paramArrayOfParams);
            }

            @Override
            protected void onPostExecute(Object object) {
                showPausedList((List<TaskInfo>) object);
            }

            protected List<TaskInfo> loadPausedList(Void... params) {
                List<TaskInfo> tasks = TaskInfo.loadAllByUid(AppContext.userId);
                final List<TaskInfo> paused = new ArrayList<>();
                if (tasks != null) {
                    for (TaskInfo t : tasks) {
                        // State 16 tasks are the ones the clean-completed button deletes; every
                        // other state counts here, whatever the direction.
                        if (t.state != 16) {
                            paused.add(t);
                        }
                    }
                }
                return paused;
            }

            protected void showPausedList(final List<TaskInfo> paused) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                // Only rows for the visible tab go into the adapter, but the prompt count below
                // and the resumed set include both directions.
                for (TaskInfo task : paused) {
                    if (isCurrentTab(task)) {
                        adapter.addTask(task);
                    }
                }
                refreshList();

                // With no matching tasks no prompt appears. Cancel just closes it, and the tasks
                // stay as they are.
                if (paused != null) {
                    if (paused.size() > 0) {
                        ResDialog.Builder builder = new ResDialog.Builder(activity);
                        builder.setTitle(R.string.info);
                        builder.setMessage(getString(R.string.task_paused_count, paused.size()));
                        builder.setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Hands the whole list, including tasks from the hidden tab, to
                                // the transfer manager.
                                TransmissionManager.getInstance().addTasks(paused);
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        ResDialog dialog = builder.create();
                        dialog.setOwnerActivity(activity);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Deletes the state 16 tasks of the current direction from storage in the background, then
     * removes the same tasks from the adapter on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    void deleteCompletedTasks() {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Object doInBackground(Object[] paramArrayOfParams) {
                return deleteTasks((Void[]) paramArrayOfParams);
            }

            @Override
            protected void onPostExecute(Object result) {
                onDeleted((List<TaskInfo>) result);
            }

            protected void onDeleted(List<TaskInfo> result) {
                // The background step returns every task of the direction, so state 16 is checked
                // again here to remove only those that were deleted.
                for (TaskInfo task : result) {
                    if (task.state == 16) {
                        adapter.removeTask(task);
                    }
                }
                // The adapter is rebuilt after the removals and before the redraw, so the list
                // shows the new data.
                adapter.rebuildLists();
                refreshList();
                hideLoading();
            }

            protected List<TaskInfo> deleteTasks(Void... params) {
                final List<TaskInfo> tasks = TaskInfo.loadByUidAndDirection(AppContext.userId,
                        currentType);
                for (TaskInfo task : tasks) {
                    if (task.state == 16) {
                        task.delete();
                    }
                }
                return tasks;
            }
        }.execute(new Void[0]);
    }

    /**
     * Deletes every selected task; tasks in states 2, 4 or 8 are first cancelled through
     * AppContext and then deleted like the rest.
     */
    @SuppressLint("StaticFieldLeak")
    void cancelAndDeleteSelected() {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Object doInBackground(Object[] paramArrayOfParams) {
                return cancelTasks((Void[]) paramArrayOfParams);
            }

            @Override
            protected void onPostExecute(Object result) {
                onCancelled((List<TaskInfo>) result);
            }

            protected List<TaskInfo> cancelTasks(Void... params) {
                // Uses the shared selectedTasks list itself, not a copy; onPostExecute clears it
                // only after the adapter rows are removed.
                List<TaskInfo> tasks = selectedTasks;
                for (TaskInfo task : tasks) {
                    if (task.state == 2
                            || task.state == 4
                            || task.state == 8) {
                        appContext.cancelTask(task);
                    }
                    task.delete();
                }
                return tasks;
            }

            protected void onCancelled(List<TaskInfo> result) {
                for (TaskInfo task : result) {
                    adapter.removeTask(task);
                }
                selectedCountText.setText(R.string.transport_selectedno);
                allSelectBox.setChecked(false);
                adapter.rebuildLists();
                // If nothing is left, handleBack leaves edit mode (the edit header is visible
                // here), so an empty list does not stay in selection mode.
                checkEmptyList();
                refreshList();
                selectedTasks.clear();
                hideLoading();
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 221 is shared with reloadTasks and onDestroy, which restart and destroy the
        // same loader.
        activity.getLoaderManager().initLoader(221, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // selectionMode is static on the adapter, so it is reset here to keep a later view from
        // opening in selection mode.
        TransportListAdapter.selectionMode = false;
        this.selectedTasks.clear();
    }

    /**
     * Back first leaves selection mode if the edit header is showing; only otherwise does it
     * finish the app through the activity.
     */
    @Override
    public void handleBack() {
        if (editHeader.getVisibility() == View.VISIBLE) {
            toggleEditButtons();
            editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
            refreshList();
        } else {
            activity.onFinishApp();
        }
    }

    /**
     * Same reset as handleBack without the redraw; the callers refresh the list themselves after
     * loading new rows.
     */
    public void exitEditMode() {
        if (editHeader.getVisibility() == View.VISIBLE) {
            toggleEditButtons();
            editHeader.setVisibility(View.GONE);
            TransportListAdapter.resetCheckedStates();
            selectedTasks.clear();
            TransportListAdapter.selectionMode = false;
        }
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. The bottom bar is
     * hidden while the adapter has no rows.
     */
    public void refreshList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                if (adapter.getCount() == 0) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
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
        TransportFragment.currentType = 0;
        activity.getLoaderManager().destroyLoader(221);
    }

    /**
     * Only the select-all checkbox has this fragment as its listener, so the view is always that
     * CheckBox. Checking marks every task key in the adapter's map and adds any task not yet
     * selected; unchecking clears each mark and removes those tasks from the selection.
     */
    @Override
    public void onClick(View v) {
        if (((CheckBox) v).isChecked()) {
            for (String key : this.adapter.getTaskMap().keySet()) {
                TaskInfo task = this.adapter.getTaskMap().get(key);

                TransportListAdapter.getCheckedStates().put(key, true);
                if (!this.selectedTasks.contains(task)) {
                    this.selectedTasks.add(task);
                }
            }
            this.updateSelectedCount();
        } else {
            for (String key : this.adapter.getTaskMap().keySet()) {
                TaskInfo task = this.adapter.getTaskMap().get(key);

                TransportListAdapter.getCheckedStates().put(key, false);
                if (this.selectedTasks.contains(task)) {
                    this.selectedTasks.remove(task);
                }
            }
            this.updateSelectedCount();
        }
    }

    /**
     * Flips each clean button's visibility on its own, so both keep the same state only if they
     * start the same way; entering and leaving edit mode each call this once.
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

    /**
     * Each start restarts the loader, which also drops any open selection.
     */
    @Override
    public void onStart() {
        super.onStart();
        reloadTasks();
    }

    /**
     * Redraws the rows so the checkboxes match the new states, then shows the selection size.
     */
    private void updateSelectedCount() {
        this.refreshList();
        this.selectedCountText.setText(
                String.format(getString(R.string.transport_selected), this.selectedTasks.size()));
    }

    /**
     * Task callback. State 32 removes the task from the current tab and skips the usual row
     * update. State 16 stamps the completion time, saves it, and for downloads records a hash or
     * triggers a media scan. State 64 with a lock error shows that error as a toast. Every branch
     * except 32 ends by updating the row if the task belongs to the visible tab.
     */
    @Override
    public void onStateChanged(final TaskInfo task) {
        if (task.state == 32) {
            if (isCurrentTab(task)) {
                // Removal, rebuilding and redrawing are posted to the UI thread, after the
                // task's progress updates already queued there.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeTask(task);
                        adapter.rebuildLists();
                        refreshList();
                    }
                });
            }
            return;
        } else if (task.state == 16) {
            // The time is passed in whole seconds because formatTime adds three zeros to turn it
            // back into milliseconds; the empty pattern selects the default format.
            task.completedTime = formatTime(String.valueOf(System.currentTimeMillis() / 1000), "");
            task.update();
            if (task.direction.equals(TaskInfo.Direction.D.toString())) {
                if (FileTypeUtils.isWordFile(task.id)
                        || FileTypeUtils.isExcelFile(task.id)
                        || FileTypeUtils.isPptFile(task.id)
                        || FileTypeUtils.isTxtFile(task.id)
                        || FileTypeUtils.isPdfFile(task.id)) {
                    // Old-version downloads of document files get no EditFileInfo record here.
                    if (task.isOldversionDownload == 0) {

                        String filePath = task.id;
                        String path = AppPreferences.getInstance()
                                .getDownloadPosition(AppContext.userId);

                        // If task.id does not contain the download root, the path is built as root
                        // + "/" + pathType + id, with nothing added between pathType and id. For
                        // example root "/storage/D", pathType "p" and id "/a.pdf" give
                        // "/storage/D/p/a.pdf". Otherwise task.id is used as the full path.
                        String filePosition = task.id.indexOf(path) == -1 ? path + "/"
                                + task.pathType + task.id : filePath;

                        File file = new File(filePosition);
                        // The hash is saved only for a file that is actually on disk; if it is
                        // missing, nothing is recorded.
                        if (file.exists()) {
                            EditFileInfo info = EditFileInfo.fromTask(task);
                            info.hash = FileHasher.hashFile(file);
                            info.save();
                        }
                    }
                } else if (FileTypeUtils.isMediaFile(task.id)) {
                    String filePath = task.id;
                    String path = AppPreferences.getInstance()
                            .getDownloadPosition(AppContext.userId);
                    // Current downloads are scanned under root + "/" + pathType + id, while
                    // old-version downloads use the past-version path from AppPreferences.
                    if (task.isOldversionDownload == 0) {
                        scanMediaFile(AppContext.getInstance(), path + "/" + task.pathType + filePath);
                    } else {
                        scanMediaFile(AppContext.getInstance(), path + "/"
                                + AppPreferences.getInstance()
                                .getPastVersionPath(task.pathType, task.version, task.remoteUrl));
                    }

                }
            }
        } else if (task.state == 64) {
            if (TaskInfo.ERROR_LOCK_BY_OTHER.equals(task.error)) {
                // Toasts must run on the UI thread, so the message is posted there.
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, task.error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        if (this.isCurrentTab(task)) {
            this.adapter.updateTask(task);
            this.refreshList();
        }
    }

    /**
     * Asks the system media scanner to index one file by broadcasting its URI, so new media shows
     * up in gallery and music apps.
     */
    public void scanMediaFile(Context context, String path) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(path);
        scanIntent.setData(FileUtils.getFileUri(activity, file));
        context.sendBroadcast(scanIntent);
    }

    @Override
    public void onProgressChanged(TaskInfo task) {
        if (this.isCurrentTab(task)) {

            long now = System.currentTimeMillis();
            // Throttle list updates to at most one every 500 ms per task
            if (now - task.reservedLongAd > 500) {
                this.adapter.updateTask(task);
                this.refreshList();
                task.reservedLongAd = now;
            }
        }
    }

    /**
     * restartLoader drops the previous results and forceLoad starts loadInBackground right away.
     * Exceptions are swallowed, and then exitEditMode is also skipped.
     */
    public void reloadTasks() {
        try {
            this.activity.getLoaderManager().restartLoader(221, null, this).forceLoad();
            this.exitEditMode();
        } catch (Exception e) {
        }

    }

    @Override
    public Loader<List<TaskInfo>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every loader this fragment creates is a TransportLoader.
        return new TransportLoader(this.activity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        List<TaskInfo> tasks = (List<TaskInfo>) data;
        this.adapter.setDirection(TransportFragment.currentType);
        for (TaskInfo task : tasks) {
            this.adapter.addTask(task);
        }
        this.refreshList();
        this.adapter.refreshStartAllButton();
    }

    /**
     * Maps the task's direction to a tab: D belongs to tab 0 and U to tab 1; any other direction
     * matches neither.
     */
    private boolean isCurrentTab(TaskInfo task) {
        return (task.direction.equals(TaskInfo.Direction.D.toString())
                && TransportFragment.currentType == 0)
                || (task.direction.equals(TaskInfo.Direction.U.toString())
                && TransportFragment.currentType == 1);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Static nested loader, so it holds no fragment reference; it reads
     * TransportFragment.currentType when it runs, not when it is created.
     */
    public static class TransportLoader extends AsyncTaskLoader {
        @Override
        public Object loadInBackground() {
            return this.loadTasks();
        }

        public TransportLoader(Context context) {
            super(context);
        }

        public List<TaskInfo> loadTasks() {
            List<TaskInfo> tasks = TaskInfo.loadByUidAndDirection(AppContext.userId,
                    TransportFragment.currentType);
            return tasks;
        }
    }

    /**
     * Posts show() without checking isShowing, so each call asks for the dialog again.
     */
    public void showLoading() {
        if (this.loadingDialog == null) {
            return;
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadingDialog.show();
            }
        });
    }

    /**
     * The null and isShowing checks run on the calling thread before the dismiss is posted; any
     * exception from dismiss is swallowed.
     */
    public void hideLoading() {
        if (this.loadingDialog == null) {
            return;
        }
        if (!this.loadingDialog.isShowing()) {
            return;
        }

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * Row click handling. Outside selection mode a click opens the task's local file or folder;
     * inside it, the click toggles the row's checkbox.
     */
    class ItemClickHandler implements AdapterView.OnItemClickListener,
                                      AdapterView.OnItemLongClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row 0 is never handled.
            if (position == 0) {
                return;
            }

            TaskInfo task = (TaskInfo) adapter.getItem(position);
            // Rows with no TaskInfo are passed to toggleAllTasks with their position, not treated
            // as tasks.
            if (task == null) {
                adapter.toggleAllTasks(position);
                return;
            }
            if (TransportListAdapter.selectionMode == true) {

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_select);
                checkBox.toggle();
                // Checked states are keyed by task.id, the same key the adapter uses when it draws
                // the checkboxes.
                TransportListAdapter.getCheckedStates().put(task.id, checkBox.isChecked());
                if (checkBox.isChecked()) {
                    selectedTasks.add(task);
                } else {
                    selectedTasks.remove(task);
                }
                // Select-all is ticked only when the selection size equals the adapter's full row
                // count.
                if (selectedTasks.size() == adapter.getCount()) {
                    allSelectBox.setChecked(true);
                } else {
                    allSelectBox.setChecked(false);
                }
                selectedCountText.setText(
                        String.format(getString(R.string.selected_count), selectedTasks.size()));

            } else {
                // For a folder task the browser opens only if the local folder root + "/" +
                // pathType + remoteUrl exists; otherwise the click does nothing visible.
                if (task.isFolderTask == 1) {
                    String path = AppPreferences.getInstance().getDownloadPosition(AppContext.userId)
                            + "/" + task.pathType + task.remoteUrl;
                    File file = new File(path);
                    if (file.exists()) {
                        Intent in = new Intent(activity, FileBrowserOfflineActivity.class);
                        in.putExtra("path", task.remoteUrl);
                        in.putExtra("pathType", task.pathType);
                        activity.startActivity(in);
                    }
                } else {
                    File file = new File(task.localPath);
                    if (file.exists() && file.isFile()) {
                        if (!FileTypeUtils.isSupported(activity, file.getPath())) {
                            Toast.makeText(activity, R.string.file_format_not_support,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (task.direction.equals(TaskInfo.Direction.D
                                    .toString())) {
                                String oldVersionFilePath = AppPreferences.getInstance()
                                        .getDownloadPosition(AppContext.userId)
                                        + "/"
                                        + AppPreferences.getInstance()
                                        .getPastVersionPath(task.pathType, task.version,
                                                task.remoteUrl);
                                // A download saved at its past-version path always opens in an
                                // external app, never in the in-app preview.
                                if (task.localPath.equals(oldVersionFilePath)) {
                                    FileActionHelper.openWithExternalApp(activity, file);
                                } else {
                                    if (FileTypeUtils.isPreviewable(task.id)) {
                                        final FileEntity entity = FileEntity.fromTask(task);
                                        FileActionHelper.openFile(activity, entity, false, true);
                                    } else {
                                        FileActionHelper.openWithExternalApp(activity, file);
                                    }
                                }
                            } else {
                                // Uploads use the online-preview check instead of the local one
                                // when choosing between in-app and external opening.
                                if (FileTypeUtils.isOnlinePreviewable(task.id)) {
                                    final FileEntity entity = FileEntity.fromTask(task);
                                    FileActionHelper.openFile(activity, entity, false, true);
                                } else {
                                    FileActionHelper.openWithExternalApp(activity, file);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(activity, R.string.error_native_noexist,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Reported after every click outside selection mode, even when the file was
                // missing or could not be opened.
                LogUploader.reportEvent(
                        getString(R.string.category_preview),
                        getString(R.string.action_preview_transport),
                        getString(R.string.content_file));
                StatReporter.reportTransportHit("preview");
            }
        }

        /**
         * A long press does something only outside selection mode: it shows the edit controls,
         * sets the flag and ticks the pressed row. If that row holds no task, edit mode stays on
         * and false is returned. Otherwise true consumes the press.
         */
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (TransportListAdapter.selectionMode == false) {
                toggleEditButtons();
                editHeader.setVisibility(View.VISIBLE);
                TransportListAdapter.selectionMode = true;
                adapter.notifyDataSetChanged();

                TaskInfo task = (TaskInfo) adapter.getItem(position);
                if (task == null) {
                    return false;
                }
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_select);

                checkBox.setChecked(true);
                TransportListAdapter.getCheckedStates().put(task.id, checkBox.isChecked());
                selectedTasks.add(task);

                if (selectedTasks.size() == adapter.getCount()) {
                    allSelectBox.setChecked(true);
                } else {
                    allSelectBox.setChecked(false);
                }
                selectedCountText.setText(
                        String.format(getString(R.string.selected_count), selectedTasks.size()));
            }
            return true;
        }
    }

    /**
     * Turns a Unix time in seconds, given as a string, into a formatted date in the device's time
     * zone. Null, empty or "null" input returns an empty string, and a missing pattern falls back
     * to yyyy-MM-dd HH:mm:ss.
     */
    public static String formatTime(String timestampString, String formatString) {
        if (timestampString == null || timestampString.isEmpty()) {
            return "";
        }
        if (timestampString.equals("null")) {
            return "";
        }
        if (formatString == null || formatString.isEmpty()) {
            formatString = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);

        // Adding "000" converts seconds to milliseconds: "1700" becomes 1700000 ms. Text that is
        // not a number makes Long.valueOf throw NumberFormatException.
        Long timestamp = Long.valueOf(timestampString + "000");
        String date = formatter.format(new Date(timestamp));
        return date;
    }

    /**
     * An empty list is handled as a back press: it leaves edit mode, or finishes the app if edit
     * mode is already off.
     */
    public void checkEmptyList() {
        if (this.adapter.getCount() == 0) {
            handleBack();
        }
    }
}
