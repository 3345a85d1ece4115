/*
 * Names and creates a new folder, text file or note inside folderInfo, with newType 65539, 65538
 * or 65537 choosing which; other values get folder labels and the folder type. onCreate reads the
 * intent, sets titles and, on private data-center setups, an optional data-center picker, then
 * enables OK from folderInfo's rights. OK validates the name and either runs CreateFolderTask2
 * with the chosen data-center id or, once the storage permission is granted, passes the work to
 * FileActionController, whose folder-created callback closes the screen. A different position or
 * data center comes back through onActivityResult.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.CreateFolderTask2;
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.controller.file.FileActionController;
import com.zalsatec.model.DataCenterInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.helper.StringUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 创建新文件夹页面
 */
public class NewEditInfoActivity extends BaseFragmentActivity {
	private ImageView backButton;
	private TextView titleText;
	private TextView nameTitleText;
	private EditText nameEdit;
	private LinearLayout positionLayout;
	private TextView positionText;
	private LinearLayout dataCenterLayout;
	private TextView dataCenterNameText;
	private TextView selectPositionText;
	private Button okButton;

	private DataCenterInfo selectedDataCenter;
	/**
	 * Target folder, taken from the folder_info extra or later from the position picker.
	 */
	private FileEntity folderInfo;
	/**
	 * 65537 is a note, 65538 a text file and 65539 a folder; read from the new_type extra.
	 */
	private int newType;
	/**
	 * Validates names and performs creation; its listener reacts only to a created folder.
	 */
	private FileActionController creator;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_new_edit_info);

		readIntent();
		initViews();

		// The OK state is set last, once folderInfo and newType are read and okButton has been
		// found.
		updateOkButton();
	}

	/**
	 * 设置完成按钮状态
	 */
	private void updateOkButton()
	{
		// Whether creating here is allowed depends on the target folder and type, so this is
		// checked again whenever folderInfo changes.
		// A folder needs the create right, a new note or text file the upload right.
		if (newType == 65539 ? folderInfo.canCreate() : folderInfo.canUpload()) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	private void readIntent()
	{
		Intent intent = this.getIntent();
		folderInfo = (FileEntity) intent.getExtras().getSerializable(
				"folder_info");
		newType = intent.getExtras().getInt("new_type");

		// Only onCreateFolderSucceeded acts, by closing the screen; every other callback is empty.
		creator = new FileActionController(this, new FileOperationListener() {

            @Override
            public void onCreateFolderSucceeded(FileEntity folderEntity) {
                NewEditInfoActivity.this.finish();
            }

            @Override
            public void onCopyFilesFinished() {

            }

            @Override
            public void onCopyFilesSucceeded() {

            }

            @Override
            public void onFileDeleted(List<FileEntity> deletedFileList) {

            }

            @Override
            public void onMoveFilesFinished() {

            }

            @Override
            public void onMoveFilesSucceeded(
                    List<FileEntity> moveOrCopyFileList) {

            }

            @Override
            public void onOfflineFileDeleted(FileEntity parentDirectory) {

            }
        });
	}

	private void initViews()
	{
		// Back
		backButton = (ImageView) findViewById(R.id.back);

		titleText = (TextView) findViewById(R.id.activity_title);
		nameTitleText = (TextView) findViewById(R.id.tv_new_name_title);
		nameEdit = (EditText) findViewById(R.id.et_new_name);
		dataCenterLayout = (LinearLayout) findViewById(R.id.ll_data_center);
		dataCenterNameText = (TextView) findViewById(R.id.tv_data_center_name);
		positionLayout = (LinearLayout) findViewById(R.id.ll_current_position);
		positionText = (TextView) findViewById(R.id.tv_current_position);
		selectPositionText = (TextView) findViewById(R.id.tv_select_other_position);
		okButton = (Button) findViewById(R.id.btn_ok);

		// These clicks arrive in this activity's onClick, which switches on the view id.
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		selectPositionText.setOnClickListener(this);
		dataCenterLayout.setOnClickListener(this);

		// title and editText
		if (newType == 65538) {
			titleText.setText(R.string.create_new_txt);
			nameTitleText.setText(R.string.text_new_file_name);
			nameEdit.setHint(R.string.edit_file_null);
		} else if (newType == 65537) {
			titleText.setText(R.string.create_new_note);
			nameTitleText.setText(R.string.text_new_file_name);
			nameEdit.setHint(R.string.edit_file_null);
		} else {
			titleText.setText(R.string.create_new_folder);
			nameTitleText.setText(R.string.text_new_folder_name);
			nameEdit.setHint(R.string.edit_dir_null);
		}

		if (folderInfo != null) {
			// The data-center row is only for new folders on private data-center setups; because
			// && binds tighter than ||, it needs either permission 4, or the admin role together
			// with canSelectDataCenter.
			if (mParams.isPrivateDc()
					&& (folderInfo.permission == 4 || "admin".equals(mParams.getUserRole())
					&& folderInfo.canSelectDataCenter()) && newType == 65539) {
				dataCenterLayout.setVisibility(View.VISIBLE);
				// The default choice has id -1 and the default data-center label; later taps and
				// onClick read this object.
				selectedDataCenter = new DataCenterInfo();
				selectedDataCenter.id = -1;
				selectedDataCenter.name = getResources().getString(
						R.string.text_data_center_lenovo_cloud);
				dataCenterNameText.setText(selectedDataCenter.name);
			} else {
				dataCenterLayout.setVisibility(View.GONE);
			}

			// FileUtils turns the path and pathType into the displayed position name.
			positionText.setText(FileUtils.getLocalizedName(context,
					folderInfo.path, folderInfo.pathType));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.btn_ok:
			String type;
			// newType maps to the type string passed to validation and creation: txt, leboxnote or
			// folder.
			if (newType == 65538) {
				type = "txt";
			} else if (newType == 65537) {
				type = "leboxnote";
			} else {
				type = "folder";
			}

			// The trimmed name and a final copy of the type are kept so the anonymous callbacks
			// below can capture them.
			final String newName = nameEdit.getText().toString().trim();
			final String finalType = type;
			// A name rejected by validateFileName stops here and leaves the screen open.
			if (!creator.validateFileName(folderInfo.path, newName, type)) {
				return;
			}

			// 创建数据中心文件夹
			if (newType == 65539
					&& mParams.isPrivateDc()
					&& (folderInfo.permission == 4 || folderInfo.canSelectDataCenter())
					&& selectedDataCenter != null) {
				// selectedDataCenter is set only when the data-center row was set up, so this
				// branch needs that row. Status 200 shows a success toast and closes; any other
				// status shows the response's message when it is non-empty and keeps the screen
				// open.
				CreateFolderTask2 task = new CreateFolderTask2(
						folderInfo,
						newName,
						selectedDataCenter.id,
						new CreateFolderTask2.CreateFolderCallback() {
							@Override
							public void onResult(int status, JSONObject json) {
								if (status == 200) {
									AppContext.getInstance().showToast(
											R.string.text_new_floder_success,
											Toast.LENGTH_SHORT);
									NewEditInfoActivity.this.finish();
								} else {
									String message = json.optString("message");
									if (!StringUtils.isEmpty(message)) {
										AppContext.getInstance().showToast(
												message, Toast.LENGTH_SHORT);
									}
								}
							}
						});
				AsyncOperationEngine.execute(task);
			}
			// 新建普通文件夹或者文件
			else {
				// Other cases first request the storage permission; when it is granted, a folder
				// is created on the server through createFolderOnServer and anything else through
				// checkAndCreateFile, and when it is denied nothing happens.
				requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							if (creator.FOLDER_TYPE.equals(finalType)) creator.createFolderOnServer(folderInfo, newName, true);
							else creator.checkAndCreateFile(folderInfo, newName, finalType);
						}
					}
				});
			}
			break;
		case R.id.ll_data_center:
			// The picker receives the current data-center id and runs as request 1.
			Intent dataCenterIntent = new Intent(this, DataCenterActivity.class);
			dataCenterIntent.putExtra(
					"box_intent_data_center_id",
					selectedDataCenter.id);
			startActivityForResult(dataCenterIntent, 1);
			break;
		case R.id.tv_select_other_position:
			// Position picking runs as request 0 with the new-position flag set.
			Intent selectIntent = new Intent(this, ChoseUploadPathActivity.class);
			selectIntent.putExtra("box_intent_chose_new_position", true);
			startActivityForResult(selectIntent, 0);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (null != data) {
			// Request 0 returns a new target folder, so the OK button is checked again against its
			// rights and the position label is redrawn.
			if (requestCode == 0) {
				FileEntity returnFile = (FileEntity) data
						.getSerializableExtra("box_intent_fileentity");

				if (null != returnFile) {
					folderInfo = returnFile;
					updateOkButton();
					positionText.setText(FileUtils.getLocalizedName(
							context, returnFile.path, returnFile.pathType));
				}
			}

			if (requestCode == 1 && data.getSerializableExtra("box_intent_select_data_center") != null) {
				// A returned data center replaces the current one; without one the previous choice
				// stays.
				selectedDataCenter = (DataCenterInfo) data
						.getSerializableExtra("box_intent_select_data_center");
				dataCenterNameText.setText(selectedDataCenter
						.name);
			}
		}
	}
}
