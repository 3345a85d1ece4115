/*
 * Lists the user's favorites through a loader, whose Boolean result triggers a list refresh. It
 * lets the user select entries in edit mode to delete, download, share or inspect them from a
 * bottom bar. Opening a file first checks the network type, then asks the host MainActivity to
 * download or upload. Transfer callbacks count only when their task id equals currentTaskId, and
 * they drive a progress dialog and then open the file or record its hash. Share choices are kept
 * in accessFlags, linkEnabled, sharePassword and shareExpireDate across dialog openings, and
 * onShareClick resets them. Each server call through CacheManager stores its handle in request.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Loader;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.callback.SelectionListener;
import com.zalsatec.models.EditFile;
import com.zalsatec.models.Favorite;
import com.zalsatec.models.FileEntity;
import com.zalsatec.models.ShareTarget;
import com.zalsatec.service.ServiceListener;
import com.zalsatec.util.LogUploader;
import com.zalsatec.tool.FileHashUtils;
import com.zalsatec.tool.StorageUtils;
import com.zalsatec.tool.api.CacheManager;
import com.zalsatec.trans.TaskInfo;
import com.zalsatec.trans.TransferDirection;
import com.zalsatec.trans.TransferListener;
import com.zalsatec.ui.BackHandler;
import com.zalsatec.ui.MainActivity;
import com.zalsatec.util.AccessUtils;
import com.zalsatec.util.AccountValidator;
import com.zalsatec.util.ConfigManager;
import com.zalsatec.util.NetworkUtils;
import com.zalsatec.widget.AlertDialogBuilder;
import com.zalsatec.widget.CollectionBottomView;
import com.zalsatec.widget.CollectionPreviewPhotoWidget;
import com.zalsatec.widget.CustomDialog;
import com.zalsatec.widget.DialogBuilder;
import com.zalsatec.widget.MenuDialog;
import com.zalsatec.widget.OptionDialog;
import com.zalsatec.widget.OptionDialogBuilder;
import com.zalsatec.widget.ProgressDialog;
import com.zalsatec.widget.SelectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹Fragment
 */
public class CollectionFragment extends Fragment
		implements
			LoaderManager.LoaderCallbacks,
			SelectionListener,
			ServiceListener,
			TransferListener,
			BackHandler {
	public ListView listView;
	public CollectionAdapter adapter;
	public RelativeLayout previewContainer;
	public CollectionPreviewPhotoWidget previewWidget;
	/**
	 * Holds the link toggle state between openings of the share settings dialog.
	 */
	public boolean linkEnabled;
	CollectionBottomView bottomView;
	/**
	 * Handle of the most recent CacheManager request; each new request overwrites it.
	 */
	com.loopj.android.http.RequestHandle request;
	ConfigManager configManager = ConfigManager.getInstance();
	MainActivity activity;
	private android.app.Dialog loadingDialog;
	String selectedPath = "";
	/**
	 * Empty means no transfer is tracked, and transfer callbacks are then ignored.
	 */
	String currentTaskId = "";
	boolean selectMode = false;
	int lastCount = 0;
	ShareTarget shareTarget = null;
	SelectDialog actionDialog;
	MenuDialog menuDialog;
	ProgressDialog progressDialog;
	private ImageView slidermenuButton;
	private FrameLayout bottomFrame;
	private CheckBox selectAllBox;
	OptionDialog optionDialog;
	RelativeLayout emptyView;
	/**
	 * The three flags are distinct bits that are combined with OR. For example, "rw" maps to 8|4|2
	 * = 14.
	 */
	static int PREVIEW_FLAG = 2;
	static int READ_FLAG = 4;
	static int WRITE_FLAG = 8;
	/**
	 * Zero means no share choices have been made in the current share session. openShareSettings
	 * uses this to pick its path.
	 */
	public int accessFlags = 0;
	public String permissionString = "";
	public String sharePassword = "";
	public String shareExpireDate = "";
	public CustomDialog dialog = null;
	String lastError = "";
	/**
	 * Holds the last failed task, set just before TaskFailedRunnable is posted.
	 */
	TaskInfo currentTask;

	/**
	 * 设置共享参数
	 * @param selected
	 * @param canShare
	 */
	final void showShareSettingsDialog(final Favorite selected, final boolean canShare, String flag,
			String sharePassword_flag, String shareExpireDate_flag) {
		final EditText setPass;
		View v = View.inflate(activity, R.layout.share_setting_view, null);
		final CheckBox download = (CheckBox) v.findViewById(R.id.share_download);

		final CheckBox upload = (CheckBox) v.findViewById(R.id.share_upload);

		final CheckBox preview = (CheckBox) v.findViewById(R.id.share_preview);

		final ToggleButton toggleButton = (ToggleButton) v.findViewById(R.id.toggle_enable);

		setPass = (EditText) v.findViewById(R.id.et_set_pass);
		final EditText setDate = (EditText) v.findViewById(R.id.et_set_date);

		// 触摸不能修改日期
		setDate.setInputType(InputType.TYPE_NULL);
		// 将光标的位置定制到控件的最后：
		setDate.setSelection(setDate.getText().length());
		// Kept in a field as well as the toggle, so reopening the dialog restores it.
		linkEnabled = canShare;
		toggleButton.setChecked(canShare);
		if (toggleButton.isChecked()) {
			setPass.setEnabled(true);
		}
		// The password and date are prefilled only when given. They are also copied into fields,
		// so they survive to the next opening.
		if (!AccountValidator.isEmpty(sharePassword_flag)) {
			setPass.setText(sharePassword_flag);
			sharePassword = sharePassword_flag;
		}
		// "-1" counts as no expiry. Otherwise only the first ten characters are shown, which needs
		// a string at least ten characters long, or substring throws.
		if (!AccountValidator.isEmpty(shareExpireDate_flag)
				&& !shareExpireDate_flag.equals("-1")) {
			setDate.setText(shareExpireDate_flag.substring(0, 10));
			shareExpireDate = shareExpireDate_flag;
		}
		// Checkbox states come from single letters. "r" checks both download and preview, because
		// preview also accepts "r". accessFlags is set only for the exact strings listed. Any
		// other string, such as "rp", leaves the previous value.
		if (!AccountValidator.isEmpty(flag)) {
			int rflag = flag.indexOf("r");
			download.setChecked(rflag != -1);
			upload.setChecked(flag.indexOf("w") != -1);
			preview.setChecked(flag.indexOf("p") != -1
					|| rflag != -1);
			if (flag.equals("rw")) {
				accessFlags = WRITE_FLAG | READ_FLAG | PREVIEW_FLAG;
			} else if (flag.equals("wp")) {
				accessFlags = WRITE_FLAG | PREVIEW_FLAG;
			} else if (flag.equals("r")) {
				accessFlags = READ_FLAG;
			} else if (flag.equals("w")) {
				accessFlags = WRITE_FLAG;
			} else if (flag.equals("p")) {
				accessFlags = PREVIEW_FLAG;
			}

		}

		// Download can only be ticked when the favorite allows download links. Upload also needs
		// the favorite to be a directory.
		if (selected.canDownLink()) {
			download.setEnabled(true);
		} else {
			download.setEnabled(false);
		}
		if (selected.canUpLink() && selected.getIsDir()) {
			upload.setEnabled(true);
		} else {
			upload.setEnabled(false);
		}
		// Each listener gets this fragment so it can update the share fields as boxes change.
		download.setOnCheckedChangeListener(new DownloadCheckedListener(this, preview));
		upload.setOnCheckedChangeListener(new UploadCheckedListener(this));
		preview.setOnCheckedChangeListener(new PreviewCheckedListener(this, download));
		toggleButton.setOnCheckedChangeListener(new LinkToggleListener(this, setPass));
		setDate.setOnClickListener(new ExpireDateClickListener(this, setDate));
		AlertDialogBuilder moreSetDialog = new AlertDialogBuilder(activity);
		moreSetDialog.setTitle("高级设置");
		moreSetDialog.setView(v);
		moreSetDialog.setPositiveButton(R.string.ok,
				new ShareSettingsOkListener(this, setDate, setPass, toggleButton));
		moreSetDialog.setNegativeButton(R.string.cancel,
				new ShareSettingsCancelListener(this));

		final CustomDialog dialog2 = moreSetDialog
				.create();
		dialog2.show();
	}

	private void openWithNetworkCheck(FileEntity entity, EditFile editFile, boolean isDownload) {
		long bytes = entity.bytes;
		// 类型 3 表示网络已断开
		if (NetworkUtils.getNetworkType(activity) == 3) {
			Toast.makeText(activity, "网络连接中断，文件打开失败，请重新检查网络连接",
					Toast.LENGTH_SHORT).show();
		} else if (NetworkUtils.getNetworkType(activity) == 1) {
			// 10485760 is 10×1024×1024 bytes. A 5 MB file starts at once, while a 12 MB file first
			// asks for confirmation.
			if (bytes >= 10485760L) {
				if (isDownload) {
					showNetworkDialog(getString(R.string.more_tenM_msg_download, StorageUtils.formatSize(bytes)),
							entity, editFile, isDownload);
				} else {
					showNetworkDialog(getString(R.string.more_tenM_msg_upload, StorageUtils.formatSize(bytes)),
							entity, editFile, isDownload);
				}
			} else {
				// The entity path becomes the tracked task id before the transfer starts.
				// onTaskStateChanged and onTaskProgress then match callbacks for it.
				setCurrentTaskId(entity.path);
				if (progressDialog != null && !progressDialog.isShowing()) {
					progressDialog.show();
				}
				if (isDownload) {
					activity.downloadFile(entity);
				} else {
					activity.uploadEditFile(editFile);
				}
			}
		} else if (NetworkUtils.getNetworkType(activity) != 3 && NetworkUtils.getNetworkType(activity) != 1) {
			// Any type other than 3 or 1 always asks for confirmation, whatever the size.
			if (isDownload) {
				showNetworkDialog(getString(R.string.net_3g_msg_download, StorageUtils.formatSize(bytes)),
						entity, editFile, isDownload);
			} else {
				showNetworkDialog(getString(R.string.net_3g_msg_upload, StorageUtils.formatSize(bytes)),
						entity, editFile, isDownload);
			}
		}
	}

	@Override
	public void enterEditMode() {
		// Flips the flag instead of setting it, relying on exitEditMode to flip it back.
		adapter.editMode = !adapter.editMode;
		bottomFrame.setVisibility(View.VISIBLE);
		selectAllBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickView(View v) {
	}

	@Override
	public void onFavoriteChanged(Favorite where) {
		// Updates the adapter entry first, then posts a list refresh.
		adapter.updateFavorite(where);
		refreshList();
	}

	/**
	 * 共享文件给其他APP
	 * @param shareTarget
	 * @param subject
	 * @param text
	 */
	public void shareFile(ShareTarget shareTarget, String subject, String text) {
		// Sends plain text to the one app named by shareTarget. The new-task flag lets it start
		// outside this activity's task.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setComponent(new ComponentName(shareTarget.getPackageName(),
				shareTarget.getClassName()));
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(shareIntent);
	}

	/**
	 * 这个基本上是处理打开文件的各个环节显示/隐藏
	 * @param taskInfo
	 */
	@Override
	public void onTaskStateChanged(TaskInfo taskInfo) {
		// Callbacks are ignored while another fragment is on screen.
		if (!(activity.getCurrentFragment() instanceof CollectionFragment)) {
			return;
		}

		String id = taskInfo.id;
		// Only the tracked task is handled. All UI work below is posted with runOnUiThread.
		if (!TextUtils.isEmpty(currentTaskId) && currentTaskId.equals(id)) {
			String rootPath = configManager.getRootPath(AppContext.instance);
			// 状态 16：传输完成
			if (taskInfo.state == 16) {
				// A download id is prefixed with the root path unless it already contains it. For
				// example, root "/sdcard/app" and id "/docs/a.txt" give "/sdcard/app/docs/a.txt".
				// Uploads use local_path directly.
				if (taskInfo.direction.equals(TransferDirection.D.toString())) {
					if (taskInfo.id.indexOf(rootPath) == -1) {
						id = rootPath + taskInfo.id;
					}
				} else {
					id = taskInfo.local_path;
				}
				File file = new File(id);
				if (file != null && file.exists()) {
					EditFile editFile = EditFile.fromTaskInfo(taskInfo);
					// The hash of the finished local file is stored in a new EditFile record.
					String hash = editFile.hash = FileHashUtils.computeHash(file);
					editFile.save();
					// For uploads, the stored favorite and the adapter entry get the new hash
					// before the finished notice is posted.
					if (taskInfo.direction.equals(TransferDirection.U.toString())) {
						Favorite favorite = Favorite.select(taskInfo.id, AppContext.instance);
						if (favorite != null) {
							favorite.setHash(hash);
							favorite.update();
							adapter.updateFavorite(favorite);
						}
						activity.runOnUiThread(new UploadFinishedRunnable(this));
					} else {
						// The progress dialog is updated here only for zero-length downloads while
						// the dialog is showing.
						if (taskInfo.length == 0L && progressDialog != null && progressDialog.isShowing()) {
							progressDialog.updateProgress(taskInfo);
							activity.runOnUiThread(new ProgressRefreshRunnable(this));
						}
						activity.runOnUiThread(new OpenFileRunnable(this, file));
					}
				}
			} else if (taskInfo.state == 2) {
				// An error toast is posted only for transfers that are not uploads.
				String txt = taskInfo.error;
				if (!taskInfo.direction.equals(TransferDirection.U
						.toString())) {
					activity.runOnUiThread(new ErrorToastRunnable(this, txt));
				}
			} else if (taskInfo.state == 4) {
				// A cancel notice is posted only for transfers that are not uploads.
				if (!taskInfo.direction.equals(TransferDirection.U
						.toString())) {
					activity.runOnUiThread(new TaskCanceledRunnable(this));
				}
			} else if (taskInfo.state == 64) {
				// The two generic network error texts are replaced with a message for upload or
				// for opening. Any other error text is kept unchanged.
				lastError = taskInfo.error;
				if (taskInfo.direction.equals(TransferDirection.U
						.toString())) {
					if ("传输失败，请检查网络连接".equals(lastError)
							|| ("传输失败，连接超时".equals(lastError))) {
						lastError = "网络连接中断，覆盖云端失败，请重新检查网络连接";
					}
				} else {
					if ("传输失败，请检查网络连接".equals(lastError)
							|| ("传输失败，连接超时".equals(lastError))) {
						lastError = "网络连接中断，文件打开失败，请重新检查网络连接";
					}
					// A failed download's task record is deleted while it is still the tracked
					// task.
					if (taskInfo.id.equals(currentTaskId)) {
						taskInfo.delete();
					}
				}
				// The failed task is stored, then the failure handling is posted to the UI thread.
				currentTask = taskInfo;
				activity.runOnUiThread(new TaskFailedRunnable(this));
			}
		}
	}

	public void setCurrentTaskId(String currentTaskId) {
		this.currentTaskId = currentTaskId;
	}

	/**
	 * Shows the size message with open and cancel choices. The listeners get the entity, edit file
	 * and direction to continue or abort.
	 */
	public void showNetworkDialog(String network_msg, final FileEntity favorite,
			final EditFile editFile, final boolean is_download) {

		View v = View.inflate(activity, R.layout.layout_netexception_dialog,
				null);
		TextView message = (TextView) v.findViewById(R.id.dialog_message);
		message.setText(network_msg);

		final AlertDialogBuilder networkDialog = new AlertDialogBuilder(
				activity);
		networkDialog.setTitleVisibility(8);
		networkDialog.setView(v);

		networkDialog.setPositiveLabel("打开",
				new NetworkDialogOpenListener(this, favorite, is_download, editFile));

		networkDialog.setNegativeLabel("取消",
				new NetworkDialogCancelListener(this));

		CustomDialog dialog = networkDialog.create();
		// Touching outside does not close the dialog, so the user must choose.
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	/**
	 * 文件共享后去获取链接URL
	 * @param path
	 * @param permission
	 * @param password
	 * @param expire_date
	 */
	public void fetchShareLink(String path, String permission, String password,
			String expire_date) {
		// The callback gets this fragment, and the handle replaces any earlier request.
		request = CacheManager.createShareLink(path, permission, password, expire_date,
				new ShareLinkCallback(this));
	}

	/**
	 * 在后台任务中下载选中的文件
	 * @param paths
	 */
	public void downloadFiles(List<Favorite> paths) {
		// The background task gets the favorites through its constructor, so it is run with an
		// empty argument array.
		new DownloadTask(this, paths).execute(new String[0]);
	}

	/**
	 * Selection changes first, because updateBottomButtons reads the new selection before the list
	 * is refreshed.
	 */
	public void setAllSelected(boolean isSelectAll) {
		adapter.selectAll(isSelectAll);
		updateBottomButtons();
		refreshList();
	}

	@Override
	public void exitEditMode() {
		// Toggles the flag back, hides the bar and box, then clears every selection.
		adapter.editMode = !adapter.editMode;
		bottomFrame.setVisibility(View.GONE);
		selectAllBox.setVisibility(View.GONE);
		setAllSelected(false);
	}

	/**
	 * 属性功能展示一些基本信息
	 * @param favorite
	 */
	public void showProperties(Favorite favorite) {
		// Fills a property view from the favorite's fields and shows it in a dialog.
		View v = View.inflate(activity, R.layout.file_property, null);

		TextView property_name = (TextView) v.findViewById(R.id.property_name);
		TextView property_path = (TextView) v.findViewById(R.id.property_path);
		TextView property_size = (TextView) v.findViewById(R.id.property_size);
		TextView property_version = (TextView) v
				.findViewById(R.id.property_version);
		TextView property_update_time = (TextView) v
				.findViewById(R.id.property_update_time);

		property_name.setText(favorite.getName());
		property_path.setText(favorite.getPath());
		property_size.setText(StorageUtils.formatSize(favorite.getBytes()));
		property_version.setText(favorite.getRev());
		property_update_time.setText(favorite.getModified());

		new DialogBuilder(activity).setTitle("文件属性").setView(v).create().show();
	}

	@Override
	public void onTaskProgress(TaskInfo taskInfo) {
		// Matches enterprise-free rules: only the tracked task, and only while the progress dialog
		// is showing.
		if (!(activity.getCurrentFragment() instanceof CollectionFragment)) {
			return;
		}
		String id = taskInfo.id;
		if (!TextUtils.isEmpty(currentTaskId) && id.equals(currentTaskId)) {

			if (progressDialog != null && progressDialog.isShowing()) {

				progressDialog.updateProgress(taskInfo);
				activity.runOnUiThread(new ProgressUpdateRunnable(this));
			}
		}
	}

	/**
	 * Each favorite is removed from storage and from the adapter, and the list is refreshed once
	 * after the loop.
	 */
	public void deleteFavorites(List<Favorite> favorites) {
		for (Favorite favorite : favorites) {
			favorite.delete();
			adapter.removeFavorite(favorite);
		}
		refreshList();
	}

	@Override
	public void onRenameClick() {
	}

	/**
	 * 获取文件基本信息
	 * @param selected
	 */
	public void fetchProperties(final Favorite selected) {
		// The selected favorite goes to the callback along with the fragment.
		request = CacheManager.getFileInfo(selected.getPath(),
				new PropertyCallback(this, selected));
	}

	/**
	 * 删除前确认
	 * @param paths
	 */
	public void confirmDelete(final List<Favorite> paths) {

		DialogBuilder builder = new DialogBuilder(activity);
		builder.setTitle(activity.getString(R.string.delete));
		// The string resource is formatted with the selection count.
		builder.setMessage((CharSequence) String.format(String.format(activity
				.getResources().getString(R.string.file_delete_or_not),
				paths.size()), paths.size()));
		builder.setPositiveButton(R.string.delete, new DeleteConfirmListener(this, paths));
		builder.setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
		builder.create().show();
	}

	@Override
	public void onCancelFavoriteClick() {
		// Removes the selected entries with no confirmation or network check, unlike
		// onDeleteClick.
		ArrayList<Favorite> favorites = adapter.getSelectedFavorites();
		if (!favorites.isEmpty()) {
			deleteFavorites(favorites);
			LogUploader.reportEvent(getString(R.string.category_collection), getString(R.string.action_long_colllist_cancelcoll), getString(R.string.content_file));
		}
	}

	public void showOptionDialog(Favorite favorite) {

		// The builder is passed to the dialog listener as well as being used to create the dialog.
		OptionDialogBuilder builder = new OptionDialogBuilder(activity);
		optionDialog = builder.setItemListener(new OptionItemListener(this, favorite))
				.setDialogListener(new OptionDialogListener(this, favorite, builder)).create(activity);

		optionDialog.show();
	}

	/**
	 * 获取路径
	 * @param fileInfos
	 */
	public void collectPaths(List<Favorite> fileInfos) {
		// A null or empty list sends no request.
		if (fileInfos == null) {
			return;
		}
		String[] paths = new String[fileInfos.size()];
		for (int i = 0; i < fileInfos.size(); i++) {
			paths[i] = fileInfos.get(i).getPath();
		}
		if (paths.length > 0) {
			fetchFileInfos(paths);

		}

	}

	@Override
	public void onMoveClick() {

	}

	/**
	 * There are three cases. With no delivery code and no flags, an empty dialog opens with the
	 * link off. With flags set, the permission string is rebuilt and the dialog reopens with the
	 * remembered values. Otherwise the existing delivery info is fetched from the server.
	 */
	public void openShareSettings(Favorite favorite) {

		if (TextUtils.isEmpty(favorite.getDeliveryCode())
				&& accessFlags == 0) {
			showShareSettingsDialog(favorite, false, "", "", "");
		} else if (accessFlags != 0) {
			// 14 gives "rw", and 6 (read plus preview) gives "r", the same as read alone. Unlisted
			// mixes such as 12 keep the previous permissionString.
			if (accessFlags == (WRITE_FLAG
					| READ_FLAG
					| PREVIEW_FLAG)) {
				permissionString = "rw";
			} else if (accessFlags == (WRITE_FLAG
					| PREVIEW_FLAG)) {
				permissionString = "wp";
			} else if (accessFlags == (READ_FLAG
					| PREVIEW_FLAG)) {
				permissionString = "r";
			} else if (accessFlags == READ_FLAG) {
				permissionString = "r";
			} else if (accessFlags == WRITE_FLAG) {
				permissionString = "w";
			} else if (accessFlags == PREVIEW_FLAG) {
				permissionString = "p";
			}

			showShareSettingsDialog(favorite, linkEnabled, permissionString, sharePassword,
					shareExpireDate);
		} else {
			request = CacheManager.getDeliveryInfo(favorite.getDeliveryCode(),
					new DeliveryInfoCallback(this, favorite));
		}

	}

	public void previewFiles(List<Favorite> Paths) {
		// Nothing happens until previewWidget has been assigned.
		if (previewWidget != null) {
			previewWidget.setPhotos(Paths);
			previewWidget.show();
		}
	}

	@Override
	public void onCopyClick() {

	}

	@Override
	public void onDeleteClick() {
		// Network type 3 blocks the delete and shows a toast instead of the confirmation.
		if (NetworkUtils.getNetworkType(activity) != 3) {
			ArrayList<Favorite> favorites = adapter.getSelectedFavorites();
			if (!favorites.isEmpty()) {
				confirmDelete(favorites);
			}
		} else {
			activity.showToast(R.string.error_net, Toast.LENGTH_LONG);
		}

	}

	@Override
	public void onShareClick() {
		ArrayList<Favorite> favorites = adapter.getSelectedFavorites();
		if (!favorites.isEmpty()) {
			// Share state is cleared so the session starts fresh. Only the first selected favorite
			// is used.
			accessFlags = 0;
			linkEnabled = false;
			sharePassword = "";
			shareExpireDate = "";
			showOptionDialog(favorites.get(0));
		}
	}

	@Override
	public void onDownloadClick() {
		ArrayList<Favorite> favorites = adapter.getSelectedFavorites();
		if (!favorites.isEmpty()) {
			LogUploader.reportEvent(getString(R.string.category_download), getString(R.string.action_download_collection), getString(R.string.content_file));
			downloadFiles(favorites);
		}
	}

	@Override
	public void onUploadClick() {

	}

	@Override
	public void onNewFolderClick() {

	}

	@Override
	public void onSortClick() {

	}

	@Override
	public void onRefreshClick() {
	}

	@Override
	public void onLinkClick() {

	}

	@Override
	public void onMoreClick() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same loader id 238 is used by restartLoader2 and onDestroy.
		activity.getLoaderManager().initLoader(238,
				null, this);
	}

	@Override
	public void onAttach(Activity activity1) {
		super.onAttach(activity1);
		// Throws ClassCastException unless the host is a MainActivity.
		this.activity = (MainActivity) activity1;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new CollectionLoader(activity, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views must be found by initViews before bindListeners attaches handlers and the adapter.
		View view = View.inflate(activity, R.layout.fragment_collection, null);
		initViews(view);
		bindListeners();

		return view;
	}

	@Override
	public void onDestroy() {
		// After this, showLoading and hideLoading do nothing.
		loadingDialog = null;
		getLoaderManager().destroyLoader(238);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaves the adapter out of edit mode when the view is torn down.
		adapter.editMode = false;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader result must be a Boolean. A null result throws when it is unboxed in
		// handleLoadResult.
		handleLoadResult(loader, (Boolean) data);
	}

	@Override
	public void onLoaderReset(Loader arg0) {

	}

	@Override
	public void onPropertyClick() {
		ArrayList<Favorite> favorites = adapter.getSelectedFavorites();
		if (!favorites.isEmpty()) {
			LogUploader.reportEvent(getString(R.string.category_property), getString(R.string.action_property_collection), getString(R.string.content_file));
			fetchProperties(favorites.get(0));
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the bottom menu first, then the photo preview, and only then falls back to
		// the activity.
		if (bottomView.isMenuShowing()) {
			bottomView.hideMenu();
		} else if (previewContainer.getVisibility() == View.VISIBLE) {
			previewContainer.setVisibility(View.GONE);
			previewContainer.removeAllViews();
		} else {
			activity.defaultBack();
		}
	}

	public void refreshList() {
		// The refresh is posted to the UI thread, so it can be called from any thread.
		activity.runOnUiThread(new RefreshListRunnable(this));
	}

	/**
	 * 显示loading
	 */
	public void showLoading() {
		// The null check covers calls before onCreateView and after onDestroy.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * 根据条件设置按钮是可用的还是不可用的
	 */
	public void updateBottomButtons() {
		// Resets accessFlags, so share choices do not outlive a change of selection. The
		// select-all box is checked when the selection count equals the item count, including 0 of
		// 0.
		List<Favorite> favorites = adapter.getSelectedFavorites();
		accessFlags = 0;
		if (favorites.size() == adapter.getCount()) {
			selectAllBox.setChecked(true);
		} else {
			selectAllBox.setChecked(false);
		}
		if (favorites.isEmpty()) {
			bottomView.setEnableDelete(false);
			bottomView.setEnableShare(false);
			bottomView.setEnableDownload(false);
			bottomView.setEnableFavorite(false);
			bottomView.setEnableProperty(false);

		} else {
			boolean isAnyDeleted = false;
			// Starts with all 16 low bits set, and AND across the selection leaves only the
			// permissions every favorite has. For example, 0b0110 & 0b0011 = 0b0010.
			int access = 65535;
			for (Favorite favorite : favorites) {
				access &= favorite.getAccessMode();
				isAnyDeleted = favorite.isDeleted() || isAnyDeleted;
			}
			if (AccessUtils.canDelete(access) && !isAnyDeleted) {
				bottomView.setEnableDelete(true);
			} else {
				bottomView.setEnableDelete(false);
			}

			if (AccessUtils.canDownload(access) && !isAnyDeleted) {
				bottomView.setEnableDownload(true);
			} else {
				bottomView.setEnableDownload(false);
			}

			// Share needs exactly one selected favorite with download-link or upload-link access,
			// and no deleted entry.
			if (favorites.size() == 1
					&& (AccessUtils.canDownLink(access) || AccessUtils
							.canUpLink(access)) && !isAnyDeleted) {
				bottomView.setEnableShare(true);
			} else {
				bottomView.setEnableShare(false);
			}

			bottomView.setEnableFavorite(favorites.size() > 0);
			bottomView.setEnableProperty(favorites.size() == 1);
		}

	}

	/**
	 * 根据选中的文件获取文件基本信息
	 * @param paths
	 */
	private void fetchFileInfos(String[] paths) {
		// The paths go to the server in one request.
		request = CacheManager.getFileInfos(paths,
				new FileInfosCallback(this));
	}

	private void initViews(View layout) {
		slidermenuButton = (ImageView) layout
				.findViewById(R.id.collection_show_or_hidden_slidermenu);
		bottomView = (CollectionBottomView) layout
				.findViewById(R.id.collection_bottom);
		bottomFrame = (FrameLayout) layout
				.findViewById(R.id.frame_disk_bottom);
		selectAllBox = (CheckBox) layout
				.findViewById(R.id.collection_all_select);
		emptyView = (RelativeLayout) layout
				.findViewById(R.id.current_collection_null);
		listView = (ListView) layout.findViewById(R.id.collection_list_data);
		previewContainer = (RelativeLayout) layout
				.findViewById(R.id.collection_preview_photo);
		// The loading dialog can be cancelled with back but not by touching outside, and
		// cancelling goes to LoadingCancelListener.
		loadingDialog = new android.app.Dialog(activity, R.style.noback_dialog);
		loadingDialog
				.setContentView(R.layout.loading_dialog_content_view);
		loadingDialog.setOwnerActivity(activity);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setOnCancelListener(new LoadingCancelListener(this));

		// These dialogs are created once per view and reused for later shows.
		actionDialog = new SelectDialog(activity,
				R.style.resDialogStyle);
		actionDialog.setCancelListener(new ActionDialogCancelListener(this));
		actionDialog.setConfirmListener(new ActionDialogConfirmListener(this));
		menuDialog = new MenuDialog(activity, R.style.resDialogStyle);
		menuDialog.setTopListener(new MenuTopItemListener(this));
		menuDialog.setMiddleListener(new MenuMiddleItemListener(this));
		menuDialog.setBottomListener(new MenuBottomItemListener(this));
		progressDialog = new ProgressDialog(activity,
				R.style.resDialogStyle);
		progressDialog.setCancelListener(new ProgressCancelListener(this));
		progressDialog.setConfirmListener(new ProgressConfirmListener(this));
	}

	private void bindListeners() {
		slidermenuButton.setOnClickListener(new SlidermenuClickListener(this));
		bottomView.setOnStatusListener(this);
		selectAllBox.setOnClickListener(new SelectAllClickListener(this));
		// Runs last, after the other listeners, and creates a new adapter for each created view.
		initList();
	}

	private void initList() {
		listView.setOnItemClickListener(new CollectionItemClickListener(this));
		listView.setOnItemLongClickListener(new CollectionItemLongClickListener(this));
		adapter = new CollectionAdapter(
				activity);
		listView.setAdapter(adapter);
		refreshList();
	}

	public void handleLoadResult(Loader loader, Boolean res) {
		// Only a true result refreshes; false leaves the list as it is.
		if (res) {
			refreshList();
		}
	}

	public void restartLoader2() {
		// forceLoad makes the restarted loader run at once, not waiting for a content change.
		activity.getLoaderManager()
				.restartLoader(238, null, this)
				.forceLoad();
	}

}
