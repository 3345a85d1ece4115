/*
 * Lets the user type a folder name and creates that folder inside the folder passed in the
 * "box_intent_fileentity" extra. The confirm button trims the input and checks it with
 * checkfolderNameRegular. Only then does it run CreateFolderTask2 with the parent, the name and
 * the chosen data center id. The data center starts as id -1 with a default name and can be
 * replaced by a pick returned from DataCenterActivity through onActivityResult. A successful
 * creation closes the screen; a failure shows the server's message if there is one.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseKickActivity;
import com.zalsatec.model.DataCenter;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.CreateFolderTask2;
import com.zalsatec.util.helper.StringUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CreateDirActivity extends BaseKickActivity {

	private TextView cancelView;
	private TextView confirmView;
	private EditText folderNameInput;
	private ImageView clearButton;
	private FileEntity folderInfo;
	private TextView dataCenterView;
	private DataCenter dataCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_create_dir);
		folderInfo = (FileEntity) getIntent().getSerializableExtra(
				"box_intent_fileentity");
		initViews();
		// Assigned after initViews, which works because the click listeners read dataCenter only
		// when tapped.
		this.dataCenter = new DataCenter();
		dataCenter.id = -1;
		dataCenter.name = getResources().getString(R.string.text_data_center_lenovo_cloud);
	}

	private void initViews() {
		cancelView = (TextView) findViewById(R.id.tv_cancel);
		confirmView = (TextView) findViewById(R.id.tv_sure);
		folderNameInput = (EditText) findViewById(R.id.et_floder_name);
		clearButton = (ImageView) findViewById(R.id.iv_clean);
		dataCenterView = (TextView) findViewById(R.id.tv_show_data_center);

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = folderNameInput.getText().toString().trim();
				if (checkfolderNameRegular(folderInfo.path, name)) {
					AsyncOperationEngine.execute(new CreateFolderTask2(folderInfo, name, dataCenter.id, new CreateFolderTask2.CreateFolderCallback() {
						@Override
						public void onResult(int statusCode, JSONObject responseObject) {
							if (statusCode == HttpURLConnection.HTTP_OK) {
								AppContext.getInstance().showToast(R.string.text_new_floder_success, Toast.LENGTH_SHORT);
								finish();
							} else {
								// Only a non-empty "message" from the failed response is shown;
								// otherwise the failure gives no toast.
								String message = responseObject.optString("message");
								if (!StringUtils.isEmpty(message)) {
									AppContext.getInstance().showToast(message, Toast.LENGTH_SHORT);
								}
							}
						}
					}));
				}
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				folderNameInput.setText("");
			}
		});

		dataCenterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateDirActivity.this, DataCenterActivity.class);
				intent.putExtra("box_intent_data_center_id", dataCenter.id);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 检查文件夹名称是否合法
	 */
	public boolean checkfolderNameRegular(String parentPath, String name) {
		if (StringUtils.isEmpty(name)) {
			AppContext.getInstance().showToast(R.string.edit_dir_null,
					Toast.LENGTH_SHORT);
			return false;
		}

		if (name.equals(".") || name.equals("..")) {
			AppContext.getInstance().showToast(R.string.edit_file_dir_is_point,
					Toast.LENGTH_SHORT);
			return false;
		}
		// Holds both the ASCII and the full-width forms of the forbidden characters, so either
		// form is rejected.
		String reg = "＜＞？＂／：＼＊｜/\\:*?\"<>|";
		for (char key : name.toCharArray()) {
			if (reg.contains(key + "")) {
				AppContext.getInstance().showToast(R.string.edit_file_dir_error,
						Toast.LENGTH_SHORT);
				return false;
			}
		}

		// Measures the joined path: a parent "/docs" (5 characters) plus "/" plus a 250-character
		// name gives 256, which is over 255 and rejected.
		if ((parentPath + "/" + name).length() > 255) {
			AppContext.getInstance().showToast(
					R.string.transport_error_path_toolong, Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned data center replaces the current one. Cancelling with no data keeps the previous
		// choice.
		if (data != null && data.getSerializableExtra("box_intent_select_data_center") != null) {
			this.dataCenter = (DataCenter) data.getSerializableExtra("box_intent_select_data_center");
			dataCenterView.setText(dataCenter.name);
		}
	}
}
