/*
 * Lists the locally cached offline files (CacheManager records) and keeps them in step with
 * download tasks. refreshData loads every record on an AsyncTask background thread and hands the
 * result to offlineAdapter on the main thread. refreshCount then closes the bottom bar when the
 * list is empty. A long press checks an item and shows the bottom view; while the adapter is in
 * select mode, taps toggle items and update the bottom-view buttons and the select-all box. As a
 * TaskListener, onStateChanged folds download-task states into the matching record's offlineState,
 * saves it and reloads.
 */
package com.zalsatec.controller.fragment;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.CacheManager;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.util.StatReporter;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.view.adapter.OfflineFileAdapter;

import java.util.List;

/**
 * 离线文件
 */

public class OfflineFragment extends BaseCommonFragment implements TaskListener {

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        StatReporter.reportTyped("item_click", "offline_file");
        CacheManager file = (CacheManager) offlineAdapter.getItem(position);
        // Outside select mode a tap opens the file; inside it the tap toggles the item's checked
        // flag.
        if (!offlineAdapter.selectMode) {
            openOfflineFile(file);
        } else {
            file.checked = !file.checked;
            // Refresh and cancel are disabled while containsFolder() is true or nothing is
            // selected, and enabled otherwise.
            if(offlineAdapter.containsFolder()||offlineAdapter.getSelectedCount() == 0){
                bottomView.setEnableRefreshOffline(false);
                bottomView.setEnableCancelOffline(false);
            } else {
                bottomView.setEnableRefreshOffline(true);
                bottomView.setEnableCancelOffline(true);
            }
            // The select-all box is checked exactly when every item in the adapter is checked, so
            // unchecking one item clears it.
            if(offlineAdapter.getCheckedItems().size() == offlineAdapter.getCount()){
                commonFragment.selectAllBox.setChecked(true);
            }else{
                commonFragment.selectAllBox.setChecked(false);
            }
            refreshCount();
        }
    }

    @Override
    public void onListItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CacheManager file = (CacheManager) offlineAdapter.getItems().get(position);
        if (!offlineAdapter.selectMode) {
            // The bottom view is shown when it reports not showing, which is when selection
            // mode starts.
            if (!bottomView.isShowing()) {
                bottomView.show();
                activity.hideBottomBar();
            }
            // The pressed item is checked and the buttons follow the same rule as in
            // onListItemClick; a long press while already in select mode does nothing.
            file.checked = true;
            if(offlineAdapter.containsFolder()||offlineAdapter.getSelectedCount() == 0){
                bottomView.setEnableRefreshOffline(false);
                bottomView.setEnableCancelOffline(false);
            } else {
                bottomView.setEnableRefreshOffline(true);
                bottomView.setEnableCancelOffline(true);
            }
            refreshCount();
        }
    }

    @Override
    public void initViews(View view) {
        emptyNotes.setText(R.string.text_emptyview_no_offlinefile);
        emptyIcon.setImageResource(R.drawable.icon_empty_collection);

        bottomView.setCurrentType(1);

        offlineAdapter = new OfflineFileAdapter(activity);
        listView.setAdapter(offlineAdapter);

    }

    @Override
    public void refreshData() {
        // Records load off the main thread, and onPostExecute runs on the main thread, so the
        // adapter is updated there.
        new AsyncTask<Void, Void, List<CacheManager>>() {

            @Override
            protected List<CacheManager> doInBackground(Void... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(List<CacheManager> result) {
                updateItems(result);
            }

            protected List<CacheManager> loadItems(Void... params) {
                return CacheManager.loadAll();
            }

            protected void updateItems(List<CacheManager> result) {
                offlineAdapter.setItems(result);
                refreshCount();
            }
        }.execute();

    }

    @Override
    public void refreshCount() {
        // An empty list closes the bottom bar so the selection actions do not stay open with
        // nothing to act on.
        if (offlineAdapter.getItems().size() == 0) {
            closeBottomBar();
        }
        offlineAdapter.notifyDataSetChanged();

    }

    @Override
    public void onStateChanged(TaskInfo taskInfo) {
        if (taskInfo.isOldversionDownload == 1) return;

        if (taskInfo.direction.equals(TaskInfo.Direction.DOWNLOAD.toString())) {
            // 线上下载中心已删除
            if (taskInfo.reservedFlagS) {
                return;
            }

            // Records are keyed by download position + "/" + path type + remote URL. Example:
            // position "D", path type "T" and URL "/a.txt" give "D/T/a.txt".
            CacheManager cm = CacheManager.findByPath(AppPreferences.getInstance().getDownloadPosition(AppContext.userId)
                    + "/" + taskInfo.pathType + taskInfo.remoteUrl);
            // With no matching record, flag X means ignore the event; otherwise a record is
            // created from the task. An existing record is deleted when flag X is set.
            if (cm == null) {
                if (taskInfo.reservedFlagX) {
                    return;
                } else {
                    cm = CacheManager.fromTask(taskInfo);
                }
            } else {
                // 本地缓存存在，线上已取消离线
                if (taskInfo.reservedFlagX) {
                    cm.delete();
                    return;
                }
            }

            cm.position = taskInfo.position;
            // States 32, 8 and 64 set offlineState 2, and states 2 and 4 set 1. State 16 replaces
            // the record with a fresh one from the task, set to 0 when the task is finished and to
            // 2 otherwise. Any other state leaves offlineState as it was, but the record is still
            // saved.
            if (taskInfo.state == 32
                    || taskInfo.state == 8
                    || taskInfo.state == 64) {
                cm.offlineState = 2;
            } else if (taskInfo.state == 16) {
                cm = CacheManager.fromTask(taskInfo);
                if (!taskInfo.isFinished()) {
                    cm.offlineState = 2;
                } else {
                    cm.offlineState = 0;
                }
            } else if (taskInfo.state == 2 ||
                    taskInfo.state == 4) {
                cm.offlineState = 1;
            }
            // Every download event that reaches here saves the record and reloads the whole list.
            cm.save();
            refreshData();
        }
    }

    public void onTaskAdded() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void onProgressChanged(TaskInfo taskinfo) {

    }
}
