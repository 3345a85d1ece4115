/*
 * Transfer list screen that shows upload and download tasks and lets the user select and clear
 * them. Tasks come from loader 221, which onActivityCreated starts and reloadTasks restarts, and
 * from LoadTasksTask started in onViewCreated; onLoadFinished passes the loaded list to the
 * adapter. As a TransferListener it receives task updates and removals and posts adapter changes
 * to the UI thread through mainActivity.runOnUiThread. Edit-mode state is split between
 * selectedTasks, the edit header and TransportAdapter's static editMode and checked map;
 * exitEditMode and onDestroyView reset it. mainActivity must be set by onAttach before any of this
 * runs.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.common.ConfigManager;
import com.zalsatec.util.FileHashUtils;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.models.EditFile;
import com.zalsatec.trans.TaskInfo;
import com.zalsatec.trans.TransferDirection;
import com.zalsatec.trans.TransferListener;
import com.zalsatec.ui.BackHandler;
import com.zalsatec.ui.MainActivity;
import com.zalsatec.ui.adapter.TransportAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransportFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, TransferListener, BackHandler{

	private ListView transportList;

	private ImageButton backButton = null;

	private Button cleanCompletedButton = null;
	private Button cleanMoreButton = null;

	MainActivity mainActivity;

	Dialog loadingDialog;

	TextView runningCountText = null;

	TextView selectedCountText = null;

	TransportAdapter transportAdapter = null;

	private TransportItemListener itemListener;

	RelativeLayout bottomLayout = null;

	CheckBox allSelectBox = null;
	/**
	 * Holds the TaskInfo objects selected in edit mode; the contains checks in onClick keep
	 * duplicates out, and its size drives the selected-count label.
	 */
	ArrayList selectedTasks = new ArrayList();

	RelativeLayout editHeaderLayout = null;

	private ImageView slideMenuToggle = null;

	/**
	 * 切换清空传输记录按钮的显示.
	 */
	final void toggleCleanButtons() {
		// Each call flips both buttons independently, so they stay in step only if they start in
		// the same visibility.
		if (cleanMoreButton.getVisibility() == View.VISIBLE) {
			cleanMoreButton.setVisibility(View.GONE);
		} else {
			cleanMoreButton.setVisibility(View.VISIBLE);
		}

		if (cleanCompletedButton.getVisibility() == View.VISIBLE) {
			cleanCompletedButton.setVisibility(View.GONE);
		} else {
			cleanCompletedButton.setVisibility(View.VISIBLE);
		}
	}

	private void updateSelectedCount() {
		this.refreshUi();
		// The label is set directly, so callers must be on the UI thread, as onClick is; only
		// refreshUi is posted.
		selectedCountText.setText("已选择" + selectedTasks.size() + "个文件");
	}

	/**
	 * 任务列表加载完成的回调.
	 * 
	 * @param loader
	 *            The Loader that has finished.
	 * @param taskList
	 *            The loaded task list.
	 */
	public void onTasksLoaded(Loader loader, List taskList) {
		// Each element must be a TaskInfo, or the loop fails with ClassCastException. This runs on
		// the main thread, because it is called from onLoadFinished.
		List<TaskInfo> list = taskList;

		for (TaskInfo task : list) {
			transportAdapter.addTask(task);
		}

		refreshUi();
	}

	@Override
	public void onTaskUpdated(final TaskInfo task) {
		// State 32 takes the task out of the adapter, yet updateTask below is still called with
		// it. The adapter is changed on the UI thread, where the list reads it.
		if (task.state == 32) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					transportAdapter.removeTask(task);
				}
			});
		} else {
			// For state 16 downloads of document, sheet or slide files, the local file's hash is
			// stored in an EditFile record.
			if (task.state == 16) {
				if (task.direction
						.equals(TransferDirection.D.toString())
						&& (FileTypeUtils.isDocFile(task.id) || FileTypeUtils
								.isSheetFile(task.id) || FileTypeUtils
								.isSlideFile(task.id))) {
					String filePath = task.id;
					String root = ConfigManager.getInstance().getDownloadRoot(AppContext.context);

					// If task.id does not contain the download root, it is prefixed with the root
					// exactly as stored, with no separator added: root "/dl/" and id "a.doc" give
					// "/dl/a.doc".
					if (task.id.indexOf(root) == -1) {
						filePath = root + task.id;
					}

					File file = new File(filePath);
					if (file != null && file.exists()) {
						EditFile editFile = EditFile
								.fromTaskInfo(task);
						// The hash is computed inside this callback, on whatever thread delivers
						// it, before the adapter update is posted.
						editFile.hash = FileHashUtils.computeHash(file);
						editFile.saveOrUpdate();
					}
				}
			}
		}

		// Posted for every state. For state 32 it is queued after the removal, so on the UI thread
		// updateTask runs after removeTask.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				transportAdapter.updateTask(task);
			}
		});

		refreshUi();
		// Both the refresh and TaskUpdatedRunnable are posted after the adapter update, so they
		// run once it has been applied.
		mainActivity.runOnUiThread(new TaskUpdatedRunnable(this));
	}

	@Override
	public void onTaskRemoved(final TaskInfo task) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				transportAdapter.removeTask(task);
			}
		});
		// Posted after the removal, so the refresh sees the adapter without the task.
		refreshUi();
	}

	public void refreshUi() {
		mainActivity.runOnUiThread(new RefreshUiRunnable(this));
	}

	public void reloadTasks() {
		try {
			// Restarting loader 221 replaces the previous loader, and forceLoad starts loading at
			// once. Any exception is ignored, which leaves the current list as it is.
			mainActivity.getLoaderManager()
					.restartLoader(221, null, this).forceLoad();
		} catch (Exception e) {

		}
	}

	/**
	 * 开启Loading框, 在方法内部做优化判断, 随意调用即可.
	 */
	public void showLoading() {
		if (loadingDialog != null) {
			// Only the dialog's existence is checked here; the show is posted to the UI thread, so
			// this can be called from any thread.
			mainActivity.runOnUiThread(new ShowLoadingRunnable(this));
		}
	}

	/**
	 * 关闭Loading框, 在方法内部做优化判断, 随意调用即可.
	 */
	public void hideLoading() {
		// isShowing is read on the calling thread, before the dismissal is posted.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			mainActivity.runOnUiThread(new HideLoadingRunnable(this));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Id 221 must match restartLoader in reloadTasks and destroyLoader in onDestroy. The
		// loader belongs to the activity's LoaderManager, not to the fragment.
		mainActivity.getLoaderManager().initLoader(221, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity) activity;
	}

	@Override
	public void onClick(View v) {
		// Only allSelectBox uses this listener, so v is always that CheckBox. Checking marks every
		// adapter task in the static checked map and adds the ones not yet selected: with 3 tasks
		// and 1 already selected, selectedTasks ends with 3. Unchecking reverses both.
		if (((CheckBox) v).isChecked()) {
			Iterator it = transportAdapter.getTasks().keySet()
					.iterator();

			while (it.hasNext()) {
				String taskId = (String) it.next();
				TaskInfo task = (TaskInfo) transportAdapter
						.getTasks().get(taskId);
				// The checked map is static and belongs to TransportAdapter, not to this adapter
				// instance.
				TransportAdapter.getCheckedMap().put(taskId, true);
				if (!selectedTasks.contains(task))
					selectedTasks.add(task);
			}
			updateSelectedCount();
		} else {
			Iterator it = transportAdapter.getTasks().keySet()
					.iterator();
			while (it.hasNext()) {
				String taskId = (String) it.next();
				TaskInfo task = (TaskInfo) transportAdapter
						.getTasks().get(taskId);
				TransportAdapter.getCheckedMap().put(taskId, false);
				if (selectedTasks.contains(task))
					selectedTasks.remove(task);
			}
			updateSelectedCount();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemListener = new TransportItemListener(this);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new TransportTaskLoader(mainActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_transport, null, false);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because the loader belongs to the activity's manager, it is destroyed here; otherwise it
		// would outlive the fragment.
		mainActivity.getLoaderManager().destroyLoader(221);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// editMode is static and would outlive this view, so it is reset here together with the
		// selection.
		TransportAdapter.editMode = false;
		selectedTasks.clear();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onTasksLoaded(loader, (List) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		runningCountText = (TextView) view
				.findViewById(R.id.running_task_count);

		selectedCountText = (TextView) view
				.findViewById(R.id.count_selected);
		selectedCountText.setText("选中0个文件");

		backButton = (ImageButton) view.findViewById(R.id.back);

		allSelectBox = (CheckBox) view.findViewById(R.id.all_select);

		allSelectBox.setOnClickListener(this);

		transportList = (ListView) view.findViewById(R.id.transport_list);
		transportAdapter = new TransportAdapter(mainActivity);
		transportList.setAdapter(transportAdapter);

		View emptyView = view.findViewById(R.id.empty_view);
		transportList.setEmptyView(emptyView);

		bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom);

		cleanMoreButton = (Button) view.findViewById(R.id.clean_more);
		cleanCompletedButton = (Button) view
				.findViewById(R.id.clean_completed);

		slideMenuToggle = (ImageView) view
				.findViewById(R.id.transport_show_or_hidden_slidermenu);

		editHeaderLayout = (RelativeLayout) view
				.findViewById(R.id.transport_edit_header);

		loadingDialog = new Dialog(
				mainActivity, R.style.noback_dialog);
		loadingDialog.setContentView(R.layout.loading_dialog_content_view);
		loadingDialog.setOwnerActivity(getActivity());
		// The dialog cannot be cancelled by the user, so only hideLoading closes it.
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);

		transportList.setOnItemLongClickListener(itemListener);
		transportList.setOnItemClickListener(itemListener);

		backButton.setOnClickListener(new BackButtonClickListener(this));
		slideMenuToggle.setOnClickListener(new SlideMenuClickListener(this));
		cleanCompletedButton
				.setOnClickListener(new CleanCompletedClickListener(this));
		cleanMoreButton
				.setOnClickListener(new CleanMoreClickListener(this));

		// Starts LoadTasksTask independently of loader 221, which onActivityCreated initializes
		// later.
		loadTasks();
	}

	void loadTasks() {
		// A new AsyncTask is created on every call, because an AsyncTask instance can execute only
		// once; the same holds for the two methods below.
		LoadTasksTask asyncTask = new LoadTasksTask(this);
		asyncTask.execute();
	}

	void loadCompletedTasks() {
		LoadCompletedTasksTask asyncTask = new LoadCompletedTasksTask(this);
		asyncTask.execute();
	}

	void loadRunningTasks() {
		LoadRunningTasksTask asyncTask = new LoadRunningTasksTask(this);
		asyncTask.execute();
	}

	@Override
	public void exitEditMode() {
		// Back in edit mode restores the clean buttons, hides the header, clears the static
		// checked state, the selection and editMode, then refreshes. Outside edit mode, Back is
		// passed to mainActivity.handleBack.
		if (editHeaderLayout.getVisibility() == View.VISIBLE) {
			toggleCleanButtons();
			editHeaderLayout.setVisibility(View.GONE);
			TransportAdapter.clearChecked();
			selectedTasks.clear();
			TransportAdapter.editMode = false;
			refreshUi();
		} else {
			this.mainActivity.handleBack();
		}
	}
}
