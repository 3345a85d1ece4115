/*
 * Lets the user pick local files one folder level at a time and queues them as upload tasks to a
 * remote destination. onCreate reads the destination (remote path, path type, directory id,
 * destination entity) and the local mount point from the intent, then shows the first folder
 * fragment. Each deeper folder is pushed onto the back stack by addFragmentToStack and
 * addFragment. The visible fragment reports its file list through transferCurrentDirAllFile and
 * single toggles through transferUploadTask, which keep allList, selectedList, the count text and
 * the select-all box in step. The sure button or the path bar's Upload callback turns every
 * selected entry into a TaskInfo, hands the list to TransmissionManager and finishes.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.fragment.UploadPositionFragment;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FragmentNavigator;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.view.ChoseUploadPathBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择上传的路径
 *
 */
public class ChoseUploadPositionActivity extends BaseFragmentActivity implements FragmentNavigator, ChoseUploadPathBar.UploadListener {
	/**
	 * Used both as the breadcrumb title and as the starting folder when the requested mount point
	 * is not mounted.
	 */
	public static String ROOT_DIR = "/";
	/**
	 * Depth of the folder fragment being shown: 0 for the first one from onCreate, then raised by
	 * one before each pushed folder. It is saved in onSaveInstanceState so that numbering
	 * continues correctly after the activity is recreated.
	 */
	int level = 0;
	private ImageView backButton = null;
	private TextView selectCountText = null;
	private CheckBox allSelectBox = null;
	private String mountPoint = null;
	/**
	 * Selected entries of the current folder. Each map must carry a "path" String, used as the
	 * local path of the task, and an "isSelected" Boolean, read when a folder is loaded.
	 */
	private List<Map<String, Object>> selectedList = new ArrayList<Map<String, Object>>();
	// 当前目录下的所有文件
	private List<Map<String, Object>> allList = new ArrayList<Map<String, Object>>();
	// 当前目录下的文件 是我的文件  还是 共享文件
	private String pathType;
	// 当前目录的neid
	private int currentDirNeid;
	/**
	 * Destination entity from the launching intent, replaced by any entity returned to
	 * onActivityResult, and mirrored into the path bar.
	 */
	private FileEntity destFile;

	/**
	 * Raises level before creating the fragment, so the first pushed folder gets 1. The breadcrumb
	 * shows only the text after the last slash: "/sdcard/DCIM" gives "DCIM", and a path ending in
	 * "/" gives an empty title. addToBackStack lets Back return to the parent folder's fragment.
	 */
	public void addFragment(String nodeId) {
		
		level++;
		
		UploadPositionFragment df = UploadPositionFragment.newInstance(level, nodeId);
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setBreadCrumbTitle(nodeId.substring(nodeId.lastIndexOf("/") + 1));
		transaction.replace(R.id.simple_fragment, df);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	// 上传的目标路径
	private String remoteUrl;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.chose_upload_position_activity_chose_path);
		backButton = (ImageView) findViewById(R.id.chose_upload_position_back);
		selectCountText = (TextView) findViewById(R.id.select_count);
		allSelectBox = (CheckBox) findViewById(R.id.all_select);
		// Stays hidden until transferCurrentDirAllFile reports a folder that has files.
		allSelectBox.setVisibility(View.GONE);
		pathBar = (ChoseUploadPathBar) findViewById(R.id.chose_uplpad_path_bar);
		backButton.setOnClickListener(this);
		FragmentBreadCrumbs mFragmentBreadCrumbs = 
				(FragmentBreadCrumbs) findViewById(R.id.breadcrumbs);
		mFragmentBreadCrumbs.setActivity(this);
		Bundle bundle = getIntent().getExtras();
		boolean is_sdcard = bundle.getBoolean("is_sdcard");
		remoteUrl = getIntent().getStringExtra("remote_url");
		pathType = getIntent().getStringExtra("path_type");
		currentDirNeid = getIntent().getIntExtra("currentDir_neid", -1);
		destFile = (FileEntity) getIntent().getSerializableExtra("box_intent_fileentity");
		pathBar.setDestFile(destFile);
		pathBar.setUploadOperationListenr(this);
		// A missing or empty remote_url falls back to the remote root "/".
		if(TextUtils.isEmpty(remoteUrl)) {
			remoteUrl = "/";
		}
		
		mountPoint = getIntent().getStringExtra("mount_point");
		// A mounted volume titles the breadcrumb root as SD card or phone storage, depending on
		// is_sdcard. Otherwise browsing starts at "/", and that path replaces mountPoint.
		if (StorageUtil.isVolumeMounted(this, mountPoint)) {

			if (is_sdcard) {
				mFragmentBreadCrumbs.setTitle(getString(R.string.sd_card), "");
			} else {

				mFragmentBreadCrumbs.setTitle(getString(R.string.cell_phone), "");
			}

		} else {
			mFragmentBreadCrumbs.setTitle(ROOT_DIR, "");
			mountPoint = ROOT_DIR;
		}
		// The first fragment is added only on a fresh start. After recreation the FragmentManager
		// restores the fragments itself, and only level needs restoring.
		if (arg0 == null) {
			UploadPositionFragment df = UploadPositionFragment.newInstance(level, mountPoint);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.simple_fragment, df);
			ft.commit();
		} else {
			level = arg0.getInt("level");
		}
		
		// Applies the box's new checked state to every entry of the folder and adds or removes
		// each one in selectedList without making duplicates. Each change is also forwarded to the
		// fragment held in mBtnCallListener, so its rows follow the box.
		allSelectBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean checkedStatus = ((CheckBox)v).isChecked();
				
				for (int i = 0; i < allList.size(); i++) {
					
					Map<String, Object> map = allList.get(i);
					map.put("isSelected", checkedStatus);
					if (checkedStatus) {
						
						if (!selectedList.contains(map)) {

							selectedList.add(map);
						}
					} else {
						
						if (selectedList.contains(map)) {

							selectedList.remove(map);
						}
					}
					
					mBtnCallListener.transferUploadTask(map, checkedStatus);
				}
				
				selectCountText.setText(String.format(getString(R.string.selected_count, selectedList.size())));
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("level", level);
	}

	/**
	 * Ignores requestCode and resultCode. Any returned intent that carries a FileEntity becomes
	 * the new destination.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null) {
			
			FileEntity destFile = (FileEntity) data.getSerializableExtra("box_intent_fileentity");
			
			if (destFile != null) {
				
				this.destFile = destFile;
				pathBar.setDestFile(destFile);
			}
		}
	}
	
	/**
	 * Each attached fragment that implements FragmentNavigator becomes the listener. A failed cast
	 * is swallowed, and the previous listener is kept.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			mBtnCallListener = (FragmentNavigator) fragment;
		} catch (Exception e) {
		}
		super.onAttachFragment(fragment);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			this.finish();
			break;
		case R.id.chose_upload_position_back:
			this.finish();
			break;
		case R.id.sure:
			// 点击确认,判断有没有至少选择一个文件
			if (selectedList.size() == 0) {

				Toast.makeText(this, R.string.please_select_an_file, Toast.LENGTH_SHORT).show();
				return;
			}
			// The destination is rebuilt from remoteUrl, pathType and currentDirNeid, not taken
			// from the destFile field. The "share_in" and "share_out" types also need the
			// directory neid. A null result aborts without any message.
			ArrayList<TaskInfo> files = new ArrayList<>();
			
			FileEntity destFile = null;
			
			// 看目标路径是共享还是自己的个人空间
			if ("share_in".equals(pathType) || "share_out".equals(pathType)) {
				
				destFile = FileEntity.fromSharedPath(remoteUrl, pathType, currentDirNeid);
				
			} else {
				
				destFile = FileEntity.fromPath(remoteUrl, pathType);
			}
			if (destFile == null) {
				return;
			}
			// Builds one task per selected entry. id and localPath are both the entry's path, and
			// state starts at 1. The routing fields are copied from the resolved destination.
			for (int i = 0; i < selectedList.size(); i++) {
				Map<String, Object> map = selectedList.get(i);
				TaskInfo fileEntity = new TaskInfo();
				fileEntity.id = (String) map.get("path");
				fileEntity.direction = TaskInfo.Direction.UPLOAD.toString();
				fileEntity.localPath = (String) map.get("path");
				fileEntity.remoteUrl = remoteUrl;
				fileEntity.state = 1;
				fileEntity.time = System.currentTimeMillis();
				fileEntity.uid = AppContext.userId;
				fileEntity.pathType = destFile.pathType;
				fileEntity.from = destFile.from;
				fileEntity.prefixNeid = destFile.prefixNeid;
				fileEntity.neid = destFile.neid;
				files.add(fileEntity);
			}
			TransmissionManager.getInstance().addTasks(files);
			MessageUtil.show(getResources().getString(R.string.avatar_upload_click_complete_type_file), files.size());
			this.finish();
			break;
		}
	}

	/**
	 * Called by a fragment to open a subfolder. The path is remembered in mountPoint, and a deeper
	 * fragment is pushed.
	 */
	@Override
	public void addFragmentToStack(String text) {
		mountPoint = text;
		addFragment(text);
	}

	@Override
	public void addFragmentToStack(FileEntity folder) {
	}

	@Override
	public void refreshFileList() {
	}

	@Override
	public void noticeFragmentCreateFolder() {
	}

	/**
	 * Lets a fragment register itself as the listener, the same way onAttachFragment does.
	 */
	@Override
	public void transferFragment(FragmentNavigator navigator) {
		mBtnCallListener = navigator;
	}

	/**
	 * Same task building as the sure button, except that desFile from the path bar supplies both
	 * the remote path (desFile.path) and the routing fields.
	 */
	@Override
	public void Upload(FileEntity desFile) {
		if (selectedList.size() == 0) {

			Toast.makeText(this, R.string.please_select_an_file, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<TaskInfo> files = new ArrayList<>();
		for (int i = 0; i < selectedList.size(); i++) {
			Map<String, Object> map = selectedList.get(i);
			TaskInfo fileEntity = new TaskInfo();
			fileEntity.id = (String) map.get("path");
			fileEntity.direction = TaskInfo.Direction.UPLOAD.toString();
			fileEntity.localPath = (String) map.get("path");
			fileEntity.remoteUrl = desFile.path;
			fileEntity.state = 1;
			fileEntity.time = System.currentTimeMillis();
			fileEntity.uid = AppContext.userId;
			
			fileEntity.pathType = desFile.pathType;
			fileEntity.from = desFile.from;
			fileEntity.prefixNeid = desFile.prefixNeid;
			fileEntity.neid = desFile.neid;
			files.add(fileEntity);
		}
		TransmissionManager.getInstance().addTasks(files);
		MessageUtil.show(getResources().getString(R.string.avatar_upload_click_complete_type_file), files.size());
		finish();
	}

	@Override
	public void UploadFinish() {
	}

	/**
	 * Adds or removes the entry without making duplicates, then checks the select-all box only
	 * when the counts match. Example: a folder with 3 files and all 3 selected is checked;
	 * deselecting one leaves 2 of 3 and unchecks it.
	 */
	@Override
	public void transferUploadTask(Map<String, Object> map, boolean isSelected) {
		if (isSelected) {

			if (!selectedList.contains(map)) {
				selectedList.add(map);
			}
		} else {

			if (selectedList.contains(map)) {
				selectedList.remove(map);
			}
		}
		
		if (allList.size() == selectedList.size()) {
			allSelectBox.setChecked(true);
		} else {
			allSelectBox.setChecked(false);
		}
		
		selectCountText.setText(getString(R.string.selected_count, selectedList.size()));
	}

	/**
	 * Runs whenever a folder's list arrives. Both lists and the box are reset, and the previous
	 * selection is rebuilt from each map's "isSelected" flag. Every map therefore needs a non-null
	 * Boolean there, or unboxing throws. An empty folder shows a message and hides the box.
	 */
	@Override
	public void transferCurrentDirAllFile(List<Map<String, Object>> files) {
		allList.clear();
		selectedList.clear();
		
		allSelectBox.setChecked(false);
		allList.addAll(files);
		
		if (allList.size() == 0) {
			
			selectCountText.setText(R.string.no_file_under_current_folder);
			allSelectBox.setVisibility(View.GONE);
		} else {
			
			for (int i = 0; i < files.size(); i++) {
				
				Map<String, Object> map = files.get(i);
				
				if ((boolean)map.get("isSelected")) {
					
					selectedList.add(map);
				}
			}
			selectCountText.setText(String.format(getString(R.string.selected_count, selectedList.size())));
			allSelectBox.setVisibility(View.VISIBLE);
			
			if (selectedList.size() == files.size()) {
				
				allSelectBox.setChecked(true);
			}
		}
	}

	/**
	 * Assigned in onCreate. It receives the destination and calls back Upload on this activity.
	 */
	private ChoseUploadPathBar pathBar;
	
}
