/*
 * Shows the subfolders of one local directory in a list so the user can choose where downloads go.
 * newInstance stores the position and directory in the arguments, and onAttach reads them back,
 * using position 1 and the static defaultDirPath when there are no arguments. onCreateView finds
 * the views and then calls setupList, which scans the directory through listFolders and passes the
 * result to the adapter. Plain files are left out, and an empty result shows the empty layout.
 */
package com.zalsatec.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalsatec.R;
import com.zalsatec.ui.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadPositionFragment extends BaseFragment {

	int position;
	String currentDirPath = null;
	/**
	 * Used as the directory only when the fragment has no arguments. Because it is public and
	 * static, changing it affects every instance attached afterwards.
	 */
	public static String defaultDirPath = "/";

	private ListView listView = null;
	private RelativeLayout emptyLayout = null;

	private Dialog loadingDialog = null;
	public DownloadFolderAdapter adapter = null;

	List folderList = new ArrayList();

	public static DownloadPositionFragment newInstance(int position,
			String currentDirPath) {
		DownloadPositionFragment pageFragment = new DownloadPositionFragment();
		Bundle arguments = new Bundle();
		// The keys "num" and "currentDirPath" must match the keys that onAttach reads back.
		arguments.putInt("num", position);
		arguments.putString("currentDirPath", currentDirPath);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}

	// 加载并设置列表
	private void setupList() {
		listView.setOnItemClickListener(new DownloadFolderClickListener(this));
		folderList = listFolders();
		// The empty layout is only ever made visible here, never hidden again, so it reflects the
		// scan done when this view was created.
		if (folderList.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		adapter = new DownloadFolderAdapter(this, context, folderList);
		listView.setAdapter(adapter);
	}

	// 取出当前所在文件夹的目录列表
	private List listFolders() {
		List list = new ArrayList();

		File parent = new File(currentDirPath);
		// listFiles returns null when the path is not a directory or cannot be read, and the null
		// check then leaves the list empty. The order of entries is whatever listFiles returns.
		File[] files = parent.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Map map = new HashMap();
				map.put("name", files[i].getName());
				map.put("path", files[i].getPath());
				// Only directories are added below, so every kept entry has type "folder" and the
				// folder icon.
				map.put("type", files[i].isFile() ? "file" : "folder");
				if (files[i].isDirectory()) {
					map.put("img", R.drawable.img_folder);
					list.add(map);
				}
			}
		}
		return list;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.position = getArguments() != null ? getArguments().getInt("num")
				: 1;
		this.currentDirPath = getArguments() != null ? getArguments()
				.getString("currentDirPath") : defaultDirPath;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.chose_download_position_fragment, container, false);

		listView = (ListView) rootView.findViewById(R.id.chose_position_listview);
		loadingDialog = new Dialog(context, R.style.noback_dialog);
		emptyLayout = (RelativeLayout) rootView
				.findViewById(R.id.current_folder_null);

		setupList();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		loadingDialog = null;
	}

}
