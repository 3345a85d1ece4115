/*
 * Receives local files from other apps or from a relaunch after login, keeps only those outside
 * the app's private data directory, and asks which space they should go to. onCreate fills the
 * parallel lists localFiles and sharePaths from the intent, then builds the space entries. onClick
 * maps each entry to a path type for toChoseUploadPosition. In requestCodeA mode the paths go on
 * to ShareUploadPositionActivity; in requestCodeB mode a file browser opens at the root for
 * picking and its result is passed back. onActivityResult can also turn a chosen destination into
 * upload tasks for TransmissionManager.
 */
package com.zalsatec.controller.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppConstants;
import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ChoseShareFileSpaceActivity extends BaseFragmentActivity {

	private final int modeUpload = 0;
	private final int modeShare = 1;
	private final int modePick = 2;

	private View diskLayout = null;
	private View personalFileLayout = null;
	private View personalShareLayout = null;
	private View receivedShareLayout = null;
	private ImageView backButton = null;
	private TextView titleView = null;
	private TextView diskLabel;
	private TextView personalFileLabel;
	private int mode;
	/**
	 * Kept in step with sharePaths: every accepted file is added to both at the same point, and
	 * upload tasks are built from this list.
	 */
	private ArrayList<File> localFiles = new ArrayList<File>();
	private ArrayList<String> sharePaths = new ArrayList<String>();
	private boolean shareToBox;
	private AppPreferences session;
	private Pattern contentUriPattern = Pattern.compile("^content://.+");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_file_type);
		session = AppPreferences.getInstance();
		Intent receivedIntent = getIntent();
		this.shareToBox = getIntent().getBooleanExtra(
				"box.intent.share.to.box", false);
		// Paths handed back through the share-to-box extras are filtered again with isPrivateFile;
		// existence is not checked on this route.
		if (shareToBox) {
			ArrayList<String> extraPaths = getIntent().getStringArrayListExtra(
					"box.intent.share.to.box.paths");
			for (String p : extraPaths) {
				File extraFile = new File(p);
				if (!isPrivateFile(extraFile)) {
					sharePaths.add(p);
					localFiles.add(extraFile);
				}
			}
		}
		// A missing mode extra counts as requestCodeA, so intents from other apps take the upload
		// route.
		this.mode = receivedIntent.getIntExtra(
				AppConstants.fileTypeToSelectKey, AppConstants.requestCodeA);
		String action = receivedIntent.getAction();
		String type = receivedIntent.getType();

		// In requestCodeB mode the incoming intent is not parsed and the empty-file check below is
		// skipped, since the screen then only picks a destination.
		if (mode != AppConstants.requestCodeB) {
			if (Intent.ACTION_SEND.equals(action)
					|| Intent.ACTION_VIEW.equals(action)) {
				if (type != null) {
					Uri uri = null;
					if (Intent.ACTION_SEND.equals(action)) {
						uri = (Uri) receivedIntent
								.getParcelableExtra(Intent.EXTRA_STREAM);
					} else if (Intent.ACTION_VIEW.equals(action)) {
						uri = receivedIntent.getData();
					}
					if (uri != null) {
						String path = "";
						// For a single send, the MediaStore path is tried first, and the raw URI
						// path is used when that is null or the lookup throws; a view intent uses
						// the URI path directly.
						if (Intent.ACTION_SEND.equals(action)) {
							try {
								path = this.getRealPathFromURI(uri);
								if (path == null) {
									path = uri.getPath();
								}
							} catch (Exception e) {
								// fall back to the raw URI path
								path = uri.getPath();
							}
						} else if (Intent.ACTION_VIEW.equals(action)) {
							path = uri.getPath();
						}
						File localFile = new File(path);
						if (localFile.exists() && !isPrivateFile(localFile)) {
							sharePaths.add(path);
							localFiles.add(localFile);
						} else {
							// Retries with the path cut to start at the external storage root.
							// Example: with root /storage/emulated/0, the path
							// /external/storage/emulated/0/a.jpg becomes
							// /storage/emulated/0/a.jpg. If the root is not in the path at all, a
							// single file ends the screen with a toast.
							String mounPath = Environment
									.getExternalStorageDirectory().getPath();
							if (path.contains(mounPath)) {
								path = path.substring(path.indexOf(mounPath));
								localFile = new File(path);
								if (localFile.exists() && !isPrivateFile(localFile)) {
									sharePaths.add(path);
									localFiles.add(localFile);
								}
							} else {
								AppContext
										.getInstance()
										.showToastShort(
												R.string.text_local_open_on_box);
								finish();
								return;
							}
						}
					}
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				if (type != null) {
					ArrayList<Uri> uris = receivedIntent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					// Null URIs are skipped; unlike the single-file case, a path outside external
					// storage is dropped silently and the loop goes on.
					for (Uri uri : uris) {
						if (uri == null) {
							continue;
						}
						String path = "";
						if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
							try {
								path = getRealPathFromURI(uri);
								if (path == null) {
									path = uri.getPath();
								}
							} catch (Exception e) {
								// fall back to the raw URI path
								path = uri.getPath();
							}
						} else if (Intent.ACTION_VIEW.equals(action)) {
							path = uri.getPath();
						}
						File localFile = new File(path);
						if (localFile.exists() && !isPrivateFile(localFile)) {
							sharePaths.add(path);
							localFiles.add(localFile);
						} else {
							String mounPath = Environment
									.getExternalStorageDirectory().getPath();
							if (path.contains(mounPath)) {
								path = path.substring(path.indexOf(mounPath));
								localFile = new File(path);
								if (localFile.exists() && !isPrivateFile(localFile)) {
									sharePaths.add(path);
									localFiles.add(localFile);
								}
							}
						}
					}
				}
			}
			// Also reached when the action is none of the three handled ones, or the type is null,
			// and no share-to-box paths were accepted; the screen closes after the toast.
			if (localFiles.size() == 0) {
				Toast.makeText(
						this,
						getString(R.string.share_receive_nosupport,
								getString(R.string.app_name)),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		// Without a login, the collected paths are sent to AppStart under the same share-to-box
		// keys that onCreate reads at its start, and this screen closes.
		if (!AppContext.isLogin) {
			Intent i = new Intent(this, AppStart.class);
			i.putExtra("box.intent.share.to.box", true);
			i.putStringArrayListExtra("box.intent.share.to.box.paths",
					sharePaths);
			startActivity(i);
			finish();
		}
		diskLayout = findViewById(R.id.chose_disk);
		diskLayout.setVisibility(View.VISIBLE);
		diskLabel = (TextView) findViewById(R.id.tv_chose_disk);
		diskLabel.setText(AppPreferences.getInstance().getSpaceName());
		personalFileLayout = findViewById(R.id.chose_personalfile);
		personalFileLabel = (TextView) findViewById(R.id.tv_chose_personalfile);
		personalFileLabel.setText(AppPreferences.getInstance()
				.getPersonalSpaceName());
		personalShareLayout = findViewById(R.id.chose_personalshare);
		receivedShareLayout = findViewById(R.id.chose_receivedshare);
		receivedShareLayout.setVisibility(View.VISIBLE);

		backButton = (ImageView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.activity_title);

		// For the admin role the personal file, personal share and received share entries are
		// hidden, leaving the disk entry; an empty role hides nothing.
		if (!session.getUserRole().isEmpty()) {
			if ("admin".equals(session.getUserRole())) {
				personalFileLayout.setVisibility(View.GONE);
				personalShareLayout.setVisibility(View.GONE);
				receivedShareLayout.setVisibility(View.GONE);

			}
		}

		diskLayout.setOnClickListener(this);
		personalFileLayout.setOnClickListener(this);
		personalShareLayout.setOnClickListener(this);
		receivedShareLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);

		titleView.setText(R.string.chose_upload_position);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.chose_disk:
			toChoseUploadPosition("ent");
			break;
		case R.id.chose_personalfile:
			toChoseUploadPosition("self");
			break;
		case R.id.chose_personalshare:
			toChoseUploadPosition("share_out");
			break;
		case R.id.chose_receivedshare:
			toChoseUploadPosition("share_in");
			break;
		}
	}

	/**
	 * The path type is one of the four strings set in onClick; a mode other than requestCodeA or
	 * requestCodeB does nothing here.
	 */
	public void toChoseUploadPosition(String pathType) {
		if (mode == AppConstants.requestCodeA) {
			Intent intent = new Intent(this, ShareUploadPositionActivity.class);
			intent.putExtra("com.zalsatec.intent.extra.PATH_TYPE", pathType);
			intent.putStringArrayListExtra("box.intent.share.to.box.paths",
					sharePaths);
			startActivity(intent);
			this.finish();
		} else if (mode == AppConstants.requestCodeB) {
			FileEntity rootFolder = new FileEntity();// 显示根文件夹
			rootFolder.path = "/";
			rootFolder.pathType = pathType;
			Intent intentPick = new Intent(this, FileBrowserActivity.class);
			intentPick.putExtra("OpenFolder", rootFolder);
			intentPick.putExtra(AppConstants.fileTypeToSelectKey,
					AppConstants.requestCodeB);
			// Request code 2 is matched in onActivityResult, where a result carrying data is
			// passed back with RESULT_OK.
			this.startActivityForResult(intentPick, 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Builds one upload task per accepted local file, all aimed at the chosen destination's
		// path, neid, prefix neid, path type and from value, then queues them as one batch.
		if (requestCode == 0 && resultCode == 0) {
			FileEntity shareDest = (FileEntity) data
					.getSerializableExtra("com.zalsatec.intent.extra.SHARE_TYPE_DESTINATION");
			if (shareDest != null) {
				ArrayList<TaskInfo> infos = new ArrayList<TaskInfo>();
				for (File localFile : localFiles) {
					TaskInfo info = new TaskInfo();
					// The absolute local path serves as both task id and local path, so two
					// entries for the same file give tasks with the same id.
					info.id = (localFile.getAbsolutePath());
					info.direction = (TaskInfo.Direction.UPLOAD.toString());
					info.localPath = (localFile.getAbsolutePath());
					info.remoteUrl = (shareDest.path);
					info.state = (1);
					info.time = (System.currentTimeMillis());
					info.uid = (AppContext.userId);
					info.pathType = (shareDest.pathType);
					info.neid = (shareDest.neid);
					info.prefixNeid = (shareDest.prefixNeid);
					info.from = (shareDest.from);
					infos.add(info);

				}
				TransmissionManager.getInstance().addTasks(infos);
				this.finish();
			}
		} else if (requestCode == 1 && resultCode == 1) {

		} else if (requestCode == 2 && resultCode == -1) {
			if (data != null) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * Compares canonical paths, so symbolic links and .. segments are resolved before the prefix
	 * test. Example: with data dir /data/data/p, /data/data/p/files/x is private, while
	 * /data/data/px/x is not, because a separator must follow the prefix. If a canonical path
	 * cannot be resolved, the file is treated as private.
	 */
	private boolean isPrivateFile(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir)
					|| filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String ret = contentUri.getPath();
		if (contentUriPattern.matcher(contentUri.toString()).matches()) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(contentUri, proj, null,
					null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				ret = cursor.getString(column_index);
			}
			cursor.close();
		}
		return ret;
	}
}
