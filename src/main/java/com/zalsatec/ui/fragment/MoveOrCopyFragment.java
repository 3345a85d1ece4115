/*
 * Lists remote folders as targets for a move or copy, starting from the directory in the fragment
 * arguments. onAttach stores the context and reads the arguments. Unless the network type is 3,
 * onCreate then calls refreshList, which asks CacheManager for the file list using the account's
 * saved sort settings. appendFileList parses a response into folderList and signals the handler.
 * onCreateView builds the list over that same folderList object and creates the loading dialog.
 * onAction opens the new-folder dialog.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.common.ConfigManager;
import com.zalsatec.common.FileListParser;
import com.zalsatec.common.NetworkUtils;
import com.zalsatec.models.FileInfo;
import com.zalsatec.ui.base.BaseFragment;
import com.zalsatec.util.net.CacheManager;
import com.zalsatec.widget.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MoveOrCopyFragment extends BaseFragment {
	int position;
	String currentDirPath = null;

	private ListView listView = null;
	private RelativeLayout emptyLayout = null;

	/**
	 * Holds only the most recent request handle; each call to requestFolderList or loadFileList
	 * overwrites it.
	 */
	com.loopj.android.http.RequestHandle request;
	private Dialog loadingDialog;
	private LayoutInflater inflater = null;
	public MoveOrCopyAdapter adapter = null;

	List folderList = new ArrayList();
	private List fileInfoList = new ArrayList();
	ConfigManager accountManager = ConfigManager.getInstance();


	public static MoveOrCopyFragment newInstance(int position,
			String currentDirPath) {
		MoveOrCopyFragment pageFragment = new MoveOrCopyFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("num", position);
		arguments.putString("currentDirPath", currentDirPath);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}

	final void showErrorDialog(String dialogError) {
		DialogBuilder builder = new DialogBuilder(context);
		builder.setTitle(getString(R.string.error));
		builder.setMessage(getString(R.string.main_list_fail));
		// Both buttons receive this fragment, so retry or cancel can act on it.
		builder.setPositiveButton(R.string.main_retry, new LoadFailRetryListener(this));
		builder.setNegativeButton(R.string.cancel, new LoadFailCancelListener(this));
		builder.create().show();
	}

	/**
	 * appendFileList does not touch the list view; it sends empty message 0 here instead.
	 */
	private Handler handler = new FolderListHandler(this);

	@SuppressWarnings("unchecked")
	// 加载并设置列表
	private void setupList() {
		listView.setOnItemClickListener(new FolderItemClickListener(this));
		// The adapter is constructed over the same folderList instance that appendFileList clears
		// and fills, so that list must be reused rather than replaced.
		adapter = new MoveOrCopyAdapter(this, context, folderList);
		listView.setAdapter(adapter);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAction() {
		super.onAction();
		showCreateFolderDialog();
	}

	public void requestFolderList(final String pid, final String name,
			final boolean appendMode) {

		request = CacheManager.requestFolder(pid, name,
				new FolderResponseHandler(this));
	}

	public void loadFileList(final String path, final boolean loadNext,
			final String sortKey, final String sortDirection) {

		// The sort values sent come from accountManager's stored settings, not from the sortKey
		// and sortDirection parameters, and loadNext goes only to the response handler.
		request = CacheManager.requestFileList(path, -1, -1,
				accountManager.getSortKey(AppContext.context),
				accountManager.getSortDirection(AppContext.context), true,
				new FileListResponseHandler(this, loadNext));
	}

	public void appendFileList(JSONObject obj, boolean resetFileList,
			boolean preview) {
		// When fileInfoList is empty, the parser receives 65535; otherwise it receives the
		// permission of the last FileInfo in that list.
		int sourcePermission = 65535;
		if (fileInfoList.size() > 0)
			sourcePermission = ((FileInfo) fileInfoList.get(fileInfoList.size() - 1)).getPermission();
		
		// Both branches parse with the same arguments; the only difference is whether the existing
		// entries are cleared first.
		if (resetFileList) {
			folderList.clear();
			folderList.addAll(FileListParser.parseFiles(obj, sourcePermission, true));
		} else {
			folderList.addAll(FileListParser.parseFiles(obj, sourcePermission, true));
		}
		handler.sendEmptyMessage(0);

	}

	public void refreshList(boolean showTip, String sortKey, String sortDirction) {
		// showTip is passed on as loadNext, while the current directory decides what is requested.
		this.loadFileList(this.currentDirPath, showTip, sortKey, sortDirction);
	}
	
	protected void showCreateFolderDialog() {
		// Relies on the inflater saved in onCreateView, so this dialog can only open once the view
		// exists.
		View layout = inflater.inflate(R.layout.disk_create_folder_dialog,
				null, false);

		final EditText folderNameInput = (EditText) layout
				.findViewById(R.id.folder_name);

		DialogBuilder builder = new DialogBuilder(context);
		builder.setTitle("新建文件夹")
				.setView(layout)
				.setNegativeButton("取消", new CreateFolderCancelListener(this))
				.setPositiveButton("确定", new CreateFolderConfirmListener(this, folderNameInput))
				.create().show();
	}

	public void showLoading() {
		// The null and showing checks make repeated calls harmless; before onCreateView the dialog
		// is null and nothing happens.
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here because onCreate already uses context for the network check, before any view
		// exists.
		context = activity;

		position = getArguments() != null ? getArguments().getInt("num") : 1;
		currentDirPath = getArguments() != null ? getArguments().getString(
				"currentDirPath") : "/";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 3 means no network connection
		if(NetworkUtils.getNetworkType(context) != 3) {
			this.refreshList(true, null, null);
		} else {
			NetworkUtils.showMessage(context,
					getString(R.string.info),
					getString(R.string.error_catch));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View rootView = inflater.inflate(R.layout.chose_move_or_copy_fragment,
				container, false);

		listView = (ListView) rootView
				.findViewById(R.id.chose_position_listview);
		emptyLayout = (RelativeLayout) rootView
				.findViewById(R.id.current_folder_null);
		// With an empty view set, the ListView shows or hides emptyLayout by itself as the
		// adapter's count changes.
		listView.setEmptyView(emptyLayout);

		setupList();
		this.loadingDialog = new Dialog(getActivity(),
				R.style.noback_dialog);
		this.loadingDialog.setContentView(R.layout.loading_dialog_content_view);
		this.loadingDialog.setOwnerActivity(getActivity());
		// The dialog can be cancelled with Back but not by touching outside it, and cancelling
		// goes to LoadingCancelListener.
		this.loadingDialog.setCancelable(true);
		this.loadingDialog.setCanceledOnTouchOutside(false);
		this.loadingDialog.setOnCancelListener(new LoadingCancelListener(this));
		return rootView;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
