/*
 * Lets the user walk the remote folder tree of one path type and pick a folder. The choice is
 * either returned to the caller as a FileEntity or used to queue uploads of the local paths passed
 * in the intent. Each folder level is a ShareUploadPositionFragment pushed onto the back stack by
 * addFragment. onAttachFragment appends each navigator to mLastFragmentList and makes it
 * mBtnCallListener, and onBackPressed pops that list so the listener and currentEntity track the
 * visible level. The confirm and create-folder controls follow the current folder's upload and
 * create permissions.
 */
package com.zalsatec.controller.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.fragment.ShareUploadPositionFragment;
import com.zalsatec.model.listener2.FragmentNavigator;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择上传的位置。
 */
@SuppressLint("ValidFragment")
public class ShareUploadPositionActivity extends BaseFragmentActivity implements
		FragmentNavigator {

	private ImageView backButton = null;

	public RelativeLayout mCreateFolder = null;
	private TextView titleText = null;
	/**
	 * Depth of the newest pushed fragment; it is saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int level = 0;
	private Button cancelButton = null;
	public Button sure = null;
	private String pathType = null;
	/**
	 * Folder that the confirm button acts on; it is updated when a level is opened or closed.
	 */
	private FileEntity currentEntity;

	// 回退fragment时用到的链表
	public List<FragmentNavigator> mLastFragmentList = new ArrayList<>();

	/**
	 * Local file paths to upload in the non-choosing mode.
	 */
	private List<String> uploadPaths;

	// 选上传路径 （true），分享转存 （false）
	boolean chooseUploadPath = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_move_or_copy_position);

		backButton = (ImageView) findViewById(R.id.move_or_copy_back);
		mCreateFolder = (RelativeLayout) findViewById(R.id.rel_create_folder);
		titleText = (TextView) findViewById(R.id.move_or_copy_title);
		cancelButton = (Button) findViewById(R.id.cancel);
		sure = (Button) findViewById(R.id.sure);

		backButton.setOnClickListener(this);
		mCreateFolder.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sure.setOnClickListener(this);
		titleText.setText(R.string.chose_upload_position);

		// True returns the chosen folder to the caller; false queues uploads into it.
		chooseUploadPath = getIntent().getBooleanExtra("box_intent_is_chose_upload_path", false);

		pathType = getIntent().getStringExtra("com.zalsatec.intent.extra.PATH_TYPE");
		uploadPaths = getIntent().getStringArrayListExtra("box.intent.share.to.box.paths");
		// The local store is tried first. Only when the root is missing is it fetched, and the
		// permission checks below then run in that fetch's callback instead.
		currentEntity = FileEntity.queryByPath("/", pathType);
		if(currentEntity == null) {
			loadRootFolder();
		}
		if (currentEntity != null && !currentEntity.canUpload())
			// 没有上传权限，不能选择此目录
			sure.setEnabled(false);
		if (currentEntity != null && !currentEntity.canCreate())
			mCreateFolder.setVisibility(View.GONE); //隐藏创建文件夹按钮

		FragmentBreadCrumbs breadCrumbs = (FragmentBreadCrumbs)findViewById(R.id.breadcrumbs);
		breadCrumbs.setActivity(this);
		if (pathType.equals("ent"))
			breadCrumbs.setTitle(AppPreferences.getInstance().getSpaceName(), null);
		else if (pathType.equals("self"))
			breadCrumbs.setTitle(AppPreferences.getInstance().getPersonalSpaceName(), null);
		else if (pathType.equals("share_in"))
			breadCrumbs.setTitle(getString(R.string.menu_receivedshare), null);
		else if (pathType.equals("share_out"))
			breadCrumbs.setTitle(getString(R.string.menu_personalshare), null);

		// On first creation the root-level fragment is added. On recreation the fragment manager
		// restores the fragments itself, so only level is read back.
		if (savedInstanceState == null) {
			ShareUploadPositionFragment fragment = ShareUploadPositionFragment.newInstance(level, pathType, null);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.simple_fragment, fragment);
			transaction.commit();
		}else {
			level = savedInstanceState.getInt("level");
		}

	}

	private void loadRootFolder() {
		FileListTask fileListTask = new FileListTask("/",pathType, 0, 0, "", "", false, new FileListTask.FileListCallback() {
			@Override
			public void onResult(int statusCode, List<FileEntity> entities) {
				// On status 200 the first entry is taken as the root and saved, so later
				// queryByPath calls find it locally. Other statuses leave currentEntity unchanged.
				if (statusCode == 200) {
					currentEntity = entities.get(0);
					currentEntity.save();
				}
				if (currentEntity != null && !currentEntity.canUpload())
					// 没有上传权限，不能选择此目录
					sure.setEnabled(false);
				if (currentEntity != null && !currentEntity.canCreate())
					mCreateFolder.setVisibility(View.GONE); //隐藏创建文件夹按钮
			}
		});
		AsyncOperationEngine.execute(fileListTask);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("level",level);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Relies on a fragment having been attached before onStart, since mBtnCallListener is only
		// set in onAttachFragment.
		mBtnCallListener.refreshFileList();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// Fragments that are not FragmentNavigator fail the cast and are skipped, leaving the
			// list and listener unchanged.
			mBtnCallListener = (FragmentNavigator) fragment;
			mLastFragmentList.add(mBtnCallListener);
		} catch (Exception e) {

		}
		super.onAttachFragment(fragment);
	}

	/**
	 * Pushes a fragment one level deeper, with the folder's file name as its breadcrumb title. It
	 * is put on the back stack so that back returns to the parent level.
	 */
	public void addFragment(FileEntity entity) {
		level++;
		ShareUploadPositionFragment fragment = ShareUploadPositionFragment.newInstance(level, pathType, entity);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.setBreadCrumbTitle(entity != null ? StringUtils.getFileName(entity.path) : "");
		transaction.replace(R.id.simple_fragment, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void addFragmentToStack(FileEntity f) {
		// Set before pushing, so confirm applies to the folder that was just opened.
		this.currentEntity = f;
		addFragment(f);
	}

	@Override
	public void addFragmentToStack(String tag) {

	}

	/**
	 * 选择框 viewClick()
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.move_or_copy_back:
				onBackPressed();
				break;
			case R.id.rel_create_folder:
				mBtnCallListener.noticeFragmentCreateFolder();
				break;
			case R.id.cancel:// 点击操作按钮返回前一个页面
				setResult(0, new Intent());
				finish();
				break;
			case R.id.sure:
				// Upload mode: when the root is not loaded yet, a fetch starts and the screen
				// stays open. Otherwise uploads are queued into currentEntity and the screen
				// finishes.
				if(!chooseUploadPath){
					if (currentEntity == null) {
						loadRootFolder();
						break;
					}
					upload(currentEntity);
				} else {
					// Choose mode returns currentEntity in the result, even if it is still null.
					Intent intent = new Intent();
					intent.putExtra("box_intent_fileentity", currentEntity);
					setResult(0, intent);
				}
				finish();
				break;
		}
	}

	/**
	 * fragment 响应 刷新文件列表
	 */
	@Override
	public void refreshFileList() {

	}

	/**
	 * Builds one TaskInfo per local path. Each uses the absolute path as both its id and its local
	 * path, and copies the target folder's path and identifiers. All tasks are handed to
	 * TransmissionManager in one call.
	 */
	public void upload(FileEntity folder) {
		ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
		for(String path : uploadPaths){
			File uploadFile = new File(path);
			TaskInfo task = new TaskInfo();
			task.localPath = uploadFile.getAbsolutePath();
			task.direction = TaskInfo.Direction.UPLOAD.toString();
			task.id = uploadFile.getAbsolutePath();// 传送的文件名称
			task.remoteUrl = folder.path;// 传送的文件夹名称
			task.state = 1;
			task.time = System.currentTimeMillis();
			task.uid = AppContext.userId;
			task.pathType = folder.pathType;
			task.prefixNeid = folder.prefixNeid;
			task.from = folder.from;
			task.neid = folder.neid;
			tasks.add(task);
		}
		TransmissionManager.getInstance().addTasks(tasks);
	}
	

	/**
	 * fragment 跳转广播
	 */
	@Override
	public void transferFragment(FragmentNavigator fMove) {

	}

	/**
	 * 当前目录的所有文件信息
	 */
	@Override
	public void transferCurrentDirAllFile(List<Map<String, Object>> list) {

	}

	/**
	 * 启动copy 或 move的bean
	 */
	@Override
	public void transferUploadTask(Map<String, Object> map, boolean isEnt) {

	}

    @Override
    public void noticeFragmentCreateFolder() {

	}

	@Override
	public void onBackPressed() {
		// Re-enables both controls first and then reapplies the parent's permissions below, so
		// restrictions from the child level do not carry over.
		sure.setEnabled(true);
		mCreateFolder.setVisibility(View.VISIBLE);

		// At the root level super finishes the activity; the result is set here before that
		// happens.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setResult(0,
					new Intent(context, ChoseShareFileSpaceActivity.class));
		} else if (currentEntity != null) {
			List<FileEntity> parentList = FileEntity.queryListByPath(currentEntity.parentPath, currentEntity.pathType);
			// A single stored folder at the parent path is taken directly, and the top navigator
			// is popped to match the fragment that super reveals.
			if(parentList.size() == 1) {
				currentEntity = parentList.get(0);
				mLastFragmentList.remove(mLastFragmentList.size() -1 );
				mBtnCallListener = mLastFragmentList.get(mLastFragmentList.size() - 1);

			} else if (parentList.size() > 1) {
				// With several candidates at the parent path, the one whose queried children
				// contain an entry with currentEntity's id becomes the new current folder.
				for(FileEntity entity : parentList) {
					List<FileEntity> children = FileEntity.queryChildren(entity, FileEntity.DEFAULT_ORDER, 0, 100);
					for(FileEntity e : children) {
						if(e.id == currentEntity.id) {
							currentEntity = entity;
							mLastFragmentList.remove(mLastFragmentList.size() -1 );
							mBtnCallListener = mLastFragmentList.get(mLastFragmentList.size() - 1);
						}
					}
				}
			}

			if (!currentEntity.canUpload()) {

				if ("/".equals(currentEntity.path)) {
					sure.setEnabled(false);
				}  else {
					sure.setEnabled(false);
				}
			}

			if (!currentEntity.canCreate())
				mCreateFolder.setVisibility(View.GONE);
		}
		// Pops the fragment back stack, or finishes when it is empty.
		super.onBackPressed();

	}
}
