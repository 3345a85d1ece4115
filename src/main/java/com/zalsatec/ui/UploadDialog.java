/*
 * Runs as a share target that uploads one shared image, audio or video file to a remote folder
 * picked by the user. onCreate resolves the shared item to a local path and name, then starts and
 * binds DataService. The connection logs in, either automatically from saved settings or through a
 * login dialog. Login, listing, folder creation and upload requests all go through the ITask
 * binder, and their results come back to the single ITaskCallback, which moves the screen on:
 * login leads to a root listing, folder taps push onto a visit stack, and a finished upload closes
 * the activity.
 */
package com.zalsatec.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.R;
import com.zalsatec.service.DataService;
import com.zalsatec.service.ITask;
import com.zalsatec.service.ITaskCallback;
import com.zalsatec.tools.FileInfo;
import com.zalsatec.tools.Params;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class UploadDialog extends Activity {

	/**
	 * Gates every debug Log.d call in the class; while false nothing is logged.
	 */
	private boolean mDebug = false;

	private static final String TAG = "UploadDialog";

	private static final int TYPE_WITHOUT_NET = 0;

	private static final int TYPE_DATA_NULL = 1;

	/**
	 * Null until the service is bound and again after it disconnects; every method that calls into
	 * it checks for null first and otherwise does nothing.
	 */
	private ITask mService = null;

	private MyAdapter mAdapter = null;

	/**
	 * Drives startup: nothing is listed or uploaded until this callback has decided between
	 * automatic login, the login dialog or an exit dialog.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ITask.Stub.asInterface(service);

			try {

				if (mDebug)
					Log.d(TAG, "onServiceConnected");

				// Registered before any login request, so that the login response can reach
				// mCallback.
				mService.registerCallback(mCallback);

				// mPath and mName are filled only by handleSendMedia, so they stay null for an
				// unsupported share, an unreadable stream or a file inside the app's own data
				// directory.
				if (mPath == null || mName == null) {
					showExitDlg(TYPE_DATA_NULL);
					return;
				}

				// Automatic login needs both a saved-account flag and a non-empty saved user name;
				// otherwise the user must type credentials.
				if (mParams.getSaveAccount()
						&& !mParams.getUserName().equals("")) {
					// 3 means no network connection
					if (Tools.getNetStatus(UploadDialog.this) != 3) {
						doLogin(true);
					} else {
						showExitDlg(TYPE_WITHOUT_NET);
					}
				} else {
					showLoginDlg();
				}
			} catch (RemoteException e) {

			}

		}

		public void onServiceDisconnected(ComponentName className) {
			if (mDebug)
				Log.d(TAG, "onServiceDisconnected");
			mService = null;
		}

	};

	private Params mParams = null;

	/**
	 * Id of the folder now shown; it is the target of both upload and createDir, and setList
	 * passes it to the parser.
	 */
	private String mCurrentDirId = null;

	/**
	 * Set from the "dirid" of a successful login; doBack returns here when the visit stack
	 * empties.
	 */
	private String mRootDirId = null;

	private List<FileInfo> mListFile = new ArrayList<FileInfo>();

	/**
	 * Stack of entered folders; the last entry is the current folder and an empty stack means the
	 * root.
	 */
	private List<FileInfo> mCurrentVisit = new ArrayList<FileInfo>();

	private Dialog mLoginProgressDlg = null;

	private Dialog mConnProgressDlg = null;

	private ListView mList = null;

	private Button mCancelBtn = null;

	private Button mBackBtn = null;

	private Button mNewBtn = null;

	private Button mUploadBtn = null;

	private EditText mNewEdit = null;

	private TextView mDescTxt = null;

	private TextView mDescTxt1 = null;

	private TextView mDescTxt2 = null;

	/**
	 * Non-null only while the upload progress dialog is open; the progress callback checks it
	 * before touching mUploadPercent.
	 */
	private AlertDialog mTransportDlg = null;

	private AlertDialog mLoginDlg = null;

	private TextView mUploadInfo = null;

	private TextView mUploadPercent = null;

	private String mPath = null;

	private String mName = null;

	private Button mSwitchBtn = null;

	private EditText mEditUser = null;

	private EditText mEditPassword = null;

	private EditText mEditSubAccount = null;

	private View mSubAccountLayout = null;

	/**
	 * Chooses sub-account or master login for the dialog; the switch button flips it, and it keeps
	 * its value when the dialog is shown again.
	 */
	private boolean mSubAccount = false;

	/**
	 * Shows mListFile in the list; getView reads the list directly, so notifyDataSetChanged is
	 * needed after any change to it.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mListFile.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			FileInfo fileinfo = mListFile.get(position);
			String name = fileinfo.getName();

			// Inflates a row and its holder only when no recycled view is passed in; recycled rows
			// reuse the holder kept in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.upload_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.type);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(name);
			// Every row gets the folder icon, whatever the entry is.
			holder.img.setImageResource(R.drawable.img_folder);

			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView name;
	}

	/**
	 * The shared intent is read before the service is bound, so mPath and mName are already known
	 * when onServiceConnected checks them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_dlg);

		if (Tools.isPad(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		mParams = new Params(this);

		// Only ACTION_SEND with an image, audio or video type is read; any other intent leaves
		// mPath null and later leads to the data-null exit dialog.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/") || type.startsWith("audio/")
					|| type.startsWith("video/")) {
				handleSendMedia(intent);
			}
		}

		setTitle(this.getString(R.string.upload_dlg_title));

		loadTop();

		loadList();

		loadBottom();

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = getWindow()
				.getAttributes();

		// A pad window is 80% of the screen height and two thirds as wide as it is tall, e.g.
		// height 1000 gives 800 by 533; a phone window is 90% high and 95% wide.
		if (Tools.isPad(this)) {
			p.height = (int) (d.getHeight() * 0.8);
			p.width = p.height * 2 / 3;
		} else {
			p.height = (int) (d.getHeight() * 0.9);
			p.width = (int) (d.getWidth() * 0.95);
		}

		getWindow().setAttributes(p);

		// Starting as well as binding keeps the service running on its own; onDestroy unbinds and
		// stops it again.
		Intent connintent = new Intent(UploadDialog.this, DataService.class);
		startService(connintent);
		bindService(connintent, mConnection, Context.BIND_AUTO_CREATE);

		if (mDebug)
			Log.d(TAG, "send intent to startService & bindService");

		// The visit stack is still empty here, so the header shows the root state.
		resetStatus();
	}

	/**
	 * The callback is unregistered before unbinding, while mService is still usable.
	 */
	public void onDestroy() {
		try {
			if (mService != null)
				mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {

		}

		Intent intent = new Intent(UploadDialog.this, DataService.class);
		unbindService(mConnection);
		stopService(intent);

		if (mDebug)
			Log.d(TAG, "send intent to unbindSrvice & stopService");

		Tools.clearData();

		super.onDestroy();
	}

	private void loadTop() {
		mBackBtn = (Button) findViewById(R.id.upload_dlg_btn_return);
		mBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});

		mNewBtn = (Button) findViewById(R.id.upload_dlg_btn_new);
		mNewBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showNewDlg();
			}
		});

		mDescTxt1 = (TextView) findViewById(R.id.upload_dlg_txt_desc_1);
		mDescTxt2 = (TextView) findViewById(R.id.upload_dlg_txt_desc_2);
		mDescTxt = (TextView) findViewById(R.id.upload_dlg_txt_desc);
	}

	private void loadList() {
		mList = (ListView) findViewById(R.id.upload_list);
		mList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				// Ignores taps at positions past the end of the list.
				if (position < mListFile.size()) {
					if (mDebug)
						Log.d(TAG, "now press " + position);

					FileInfo fileinfo = mListFile.get(position);
					// The current id and the stack are updated before the request, so the reply is
					// parsed and shown against the folder just entered.
					mCurrentDirId = fileinfo.getId();
					mCurrentVisit.add(fileinfo);
					listDir(mCurrentDirId);

					if (mDebug)
						Log.d(TAG,
								"now list path size " + mCurrentVisit.size());
				}
			}
		});

		mAdapter = new MyAdapter(this);
		mList.setAdapter(mAdapter);
	}

	private void loadBottom() {
		mCancelBtn = (Button) findViewById(R.id.upload_dlg_cancel);
		mCancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		mUploadBtn = (Button) findViewById(R.id.upload_dlg_upload);
		mUploadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The progress dialog is built first, so mUploadPercent already exists when
				// progress callbacks arrive.
				showTransportDlg(mName);
				// Starts a new upload into the current folder at position 0, with override and
				// encrypt off and no file id, file server or token.
				upload(mCurrentDirId, mPath, mName, false, false, 0, null,
						null, null);
			}
		});
	}

	void handleSendMedia(Intent intent) {
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

		if (uri != null) {

			if (mDebug)
				Log.d(TAG, "uri " + uri);

			String path = uri.toString();
			if (path.toLowerCase().startsWith("file://")) {

				File file = new File(URI.create(path));
				// A file that resolves inside the app's data directory is not accepted, and mPath
				// and mName stay null.
				if (!isInsideDataDir(file)) {
					mPath = file.getAbsolutePath();
					mName = file.getName();
				}

			} else if (path.toLowerCase().startsWith("content://")) {
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(uri, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {

					// In debug mode, logs every column of the first row.
					if (mDebug) {
						for (int i = 0; i < cursor.getColumnCount(); i++)
							Log.d(TAG, "--" + cursor.getString(i));
					}

					// the second column holds the file path
					if (cursor.getColumnCount() > 1) {
						File file = new File(cursor.getString(1));
						if (!isInsideDataDir(file)) {
							mPath = file.getAbsolutePath();
							mName = file.getName();
						}
					}

					}

					// The cursor is closed whether or not it had a first row.
					cursor.close();
				}
			}
		}

		if (mDebug)
			Log.d(TAG, "path " + mPath + ", name " + mName);
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. With data
	 * directory /d/app, both /d/app and /d/app/files/x match, but /d/appx does not, because the
	 * separator is appended before the prefix test.
	 */
	private boolean isInsideDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir)
					|| filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as inside, so the file is not accepted.
			return true;
		}
	}

	/**
	 * Automatic login uses the saved settings; manual login first checks the dialog fields with
	 * checkRegularLogin and sends nothing if they fail. The reply arrives as callback type 0.
	 */
	private void doLogin(boolean automatic) {
		try {
			if (mService == null) {
				return;
			}

			if (automatic) {
				showLoginProgressDlg(getString(R.string.connect));

				// A domain is sent only for a sub-account; a master login passes null.
				if (mParams.getSubAccount()) {
					mService.login(mParams.getUserName(), mParams.getPasswd(),
							mParams.getDomain());
				} else {
					mService.login(mParams.getUserName(), mParams.getPasswd(),
							null);
				}
			} else if (checkRegularLogin()) {
				showLoginProgressDlg(getString(R.string.connect));

				if (mSubAccount == true) {
					mService.login(mEditUser.getText().toString(), mEditPassword
							.getText().toString(), mEditSubAccount.getText()
							.toString());
				} else {
					mService.login(mEditUser.getText().toString(), mEditPassword
							.getText().toString(), null);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any open login spinner, so at most one is shown at a time.
	 */
	private void showLoginProgressDlg(String msg) {
		if (mLoginProgressDlg != null) {
			dismissLoginProgressDlg();
		}

		mLoginProgressDlg = ProgressDialog.show(this, "", msg);
	}

	private void dismissLoginProgressDlg() {
		if (mLoginProgressDlg != null) {
			mLoginProgressDlg.dismiss();
			mLoginProgressDlg = null;
		}
	}

	private void dismissTransportDlg() {
		if (mTransportDlg != null) {
			mTransportDlg.dismiss();
			mTransportDlg = null;
		}
	}

	/**
	 * The spinner stays up until callback type 1 dismisses it, whether or not the listing
	 * succeeded.
	 */
	private void listDir(String dirid) {
		showConnProgressDlg(getString(R.string.connect));

		try {
			if (mService != null) {
				mService.listDir(dirid);

				if (mDebug)
					Log.d(TAG, "now call mServer listDir " + dirid);
			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * Clears the old entries and lets the parser fill the list for the current folder, then
	 * refreshes the rows and the header.
	 */
	private void setList(String msg) {
		mListFile.clear();
		mListFile = ParseJson.parseListDir(msg, mListFile, mCurrentDirId);
		mAdapter.notifyDataSetChanged();

		resetStatus();
	}

	/**
	 * Pops one folder and relists its parent. For stack [A, B] it lists A; for [A] it lists the
	 * root. On an empty stack nothing is requested and false is returned.
	 */
	private boolean doBack() {
		boolean innerBack = false;
		if (mCurrentVisit.size() > 0) {
			mCurrentVisit.remove(mCurrentVisit.size() - 1);
			if (mCurrentVisit.size() > 0) {
				mCurrentDirId = mCurrentVisit.get(mCurrentVisit.size() - 1)
						.getId();
			} else {
				mCurrentDirId = mRootDirId;
			}
			listDir(mCurrentDirId);
			innerBack = true;
		}

		return innerBack;
	}

	/**
	 * Creates a spinner only when none is open, so nested requests share one; it cannot be
	 * cancelled and closes only through dismissConnProgressDlg.
	 */
	private void showConnProgressDlg(String msg) {
		if (mConnProgressDlg == null) {
			mConnProgressDlg = new Dialog(this, R.style.dialog);

			ProgressBar bar = new ProgressBar(this);
			mConnProgressDlg.setContentView(bar);
			mConnProgressDlg.setCancelable(false);
			mConnProgressDlg.show();
		}
	}

	private void dismissConnProgressDlg() {
		if (mConnProgressDlg != null) {
			mConnProgressDlg.dismiss();
			mConnProgressDlg = null;
		}
	}

	/**
	 * The OK button creates the folder only after checkRegular accepts the typed name.
	 */
	private void showNewDlg() {
		LayoutInflater factory = LayoutInflater.from(this);
		View layoutView = factory.inflate(R.layout.new_dlg, null);
		mNewEdit = (EditText) layoutView.findViewById(R.id.new_name);

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.upload_dlg_new_title));
		build.setView(layoutView);
		build.setNegativeButton(R.string.cancel, null);
		build.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (checkRegular()) {
							doModify();
						}
					}
				});

		build.show();
	}

	/**
	 * Creates the folder under the current folder, passing the saved sub-account flag as isSub;
	 * the reply arrives as callback type 7.
	 */
	private void doModify() {
		String name = mNewEdit.getText().toString();

		createDir(mCurrentDirId, name, mParams.getSubAccount());

		if (mDebug)
			Log.d(TAG, "now call mServer createDir " + mCurrentDirId + ", "
					+ name);
	}

	/**
	 * Rejects an empty name, and any name containing / \ : * ? " < > or |. For example "a/b" shows
	 * the error dialog and returns false.
	 */
	private boolean checkRegular() {
		boolean ret = false;
		String name = mNewEdit.getText().toString();

		if ((name == null) || (name.equals("")))
			Tools.showDialog(this, getString(R.string.info),
					getString(R.string.edit_file_null));
		else {
			if ((name.indexOf("/") != -1) || (name.indexOf("\\") != -1)
					|| (name.indexOf(":") != -1) || (name.indexOf("*") != -1)
					|| (name.indexOf("?") != -1) || (name.indexOf("\"") != -1)
					|| (name.indexOf("<") != -1) || (name.indexOf(">") != -1)
					|| (name.indexOf("|") != -1)) {
				Tools.showDialog(this, getString(R.string.info),
						getString(R.string.edit_file_error));
			} else {
				ret = true;
			}

		}

		return ret;
	}

	/**
	 * On a successful reply, callback type 7 relists mCurrentDirId so the new folder appears.
	 */
	private void createDir(String parentid, String dirname, boolean isSub) {

		showConnProgressDlg(getString(R.string.connect));

		if (mDebug)
			Log.d(TAG, "now call mServer createDir " + parentid + ", "
					+ dirname);

		try {
			if (mService != null)
				mService.createDir(parentid, dirname, isSub);

		} catch (RemoteException e) {

		}

	}

	/**
	 * At the root, the back button is blanked and the new and upload buttons are disabled for a
	 * sub-account. Inside a folder, the buttons follow that folder's permissions. The breadcrumb
	 * is the disk title followed by every stacked name except the last: stack [A, B, C] shows the
	 * title>A>B on one line and C on the next.
	 */
	private void resetStatus() {
		FileInfo fileinfo = getCurrentDir();
		if (fileinfo == null) {
			mBackBtn.setText("");
			mBackBtn.setBackgroundResource(R.drawable.img_none);
			mDescTxt.setVisibility(View.VISIBLE);
			mDescTxt1.setText("");
			mDescTxt2.setText("");

			if (mParams.getSubAccount()) {
				mNewBtn.setEnabled(false);
				mUploadBtn.setEnabled(false);
			} else {
				mNewBtn.setEnabled(true);
				mUploadBtn.setEnabled(true);
			}

		} else {
			mBackBtn.setText(R.string.main_btn_return);
			mBackBtn.setBackgroundResource(R.drawable.btn3_bg);
			mDescTxt.setVisibility(View.GONE);
			Tools.setText(mDescTxt2, fileinfo.getName(), false);

			String path = getString(R.string.disk_title);
			for (int i = 0; i < mCurrentVisit.size() - 1; i++) {
				FileInfo parentinfo = mCurrentVisit.get(i);
				path += (">" + parentinfo.getName());
			}
			Tools.setText(mDescTxt1, path, true);

			if (fileinfo.canCreateDir()) {
				mNewBtn.setEnabled(true);
			} else {
				mNewBtn.setEnabled(false);
			}

			if (fileinfo.canUpload()) {
				mUploadBtn.setEnabled(true);
			} else {
				mUploadBtn.setEnabled(false);
			}
		}
	}

	/**
	 * Returns the top of the visit stack, or null at the root.
	 */
	private FileInfo getCurrentDir() {
		return mCurrentVisit.size() == 0 ? null : mCurrentVisit
				.get(mCurrentVisit.size() - 1);
	}

	/**
	 * Cancel stops the upload by mPath and closes the dialog. The text is filled in later through
	 * mHandler, once the dialog has been laid out.
	 */
	public void showTransportDlg(String name) {
		LayoutInflater factory = LayoutInflater.from(this);
		View layoutView = factory.inflate(R.layout.transport_dlg, null);

		mUploadInfo = (TextView) layoutView.findViewById(R.id.upload_dlg_info);
		mUploadPercent = (TextView) layoutView
				.findViewById(R.id.upload_dlg_percent);

		Builder build = new AlertDialog.Builder(this);
		build.setView(layoutView);
		build.setPositiveButton(R.string.transport_upload_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopUpload(mPath, true);
						dismissTransportDlg();
					}
				});

		mTransportDlg = build.create();
		mTransportDlg.show();

		mHandler.sendMessage(mHandler.obtainMessage(0));
	}

	/**
	 * Progress is reported as callback type 19 and the result as type 6.
	 */
	private void upload(String dirid, String path, String filename,
			boolean override, boolean encrypt, long pos, String fileid,
			String fileserver, String token) {
		try {
			if (mService != null)
				mService.upload(dirid, path, filename, override, encrypt, pos,
						fileid, fileserver, token, Tools.isBlockProtocol());
		} catch (RemoteException e) {

		}
	}

	/**
	 * Dispatches every service reply on its type code. A reply counts as a success only when
	 * status is true and its "result" value is "1".
	 */
	private ITaskCallback mCallback = new ITaskCallback.Stub() {
		public void optResp(int type, boolean status, String msg) {
			// login
			if (type == 0) {
				dismissLoginProgressDlg();

				if (status == true) {
					String result = ParseJson.getValue(msg, "result");
					if (result.equals("1")) {
						String rootid = ParseJson.getValue(msg, "dirid");
						mCurrentDirId = rootid;
						mRootDirId = rootid;

						listDir(rootid);
					} else {
						String errmsg = ParseJson.getValue(msg, "errmsg");
						Toast.makeText(UploadDialog.this, errmsg,
								Toast.LENGTH_LONG).show();
						// A rejected login reopens the login dialog, so the user can retry or
						// cancel.
						showLoginDlg();
					}
				} else {
					Toast.makeText(UploadDialog.this, msg, Toast.LENGTH_LONG)
							.show();
					showLoginDlg();
				}

			// list directory
			} else if (type == 1) {
				dismissConnProgressDlg();

				if (status == true) {
					String result = ParseJson.getValue(msg, "result");
					// If listing fails, the old entries stay on screen and only the spinner goes
					// away.
					if (result.equals("1")) {
						setList(msg);
					}
				}

			// create directory
			} else if (type == 7) {
				dismissConnProgressDlg();

				if (status == true) {
					String result = ParseJson.getValue(msg, "result");
					if (result.equals("1")) {
						listDir(mCurrentDirId);
					} else {
						String errmsg = ParseJson.getValue(msg, "errmsg");
						Tools.showDialog(UploadDialog.this,
								getString(R.string.error), errmsg);
					}
				} else {
					Tools.showDialog(UploadDialog.this,
							getString(R.string.error), msg);
				}
			// upload progress
			} else if (type == 19) {
				String percent = ParseJson.getValue(msg, "percent");

				// Progress that arrives after the dialog was cancelled is dropped.
				if (mTransportDlg != null) {
					mUploadPercent.setText(getString(R.string.transport_percent_upload) + percent + "%");
				}

			// upload finished
			} else if (type == 6) {

				dismissTransportDlg();

				if (status == true) {
					Toast.makeText(UploadDialog.this,
							getString(R.string.main_upload_success),
							Toast.LENGTH_LONG).show();
					// A successful upload closes the whole activity.
					finish();
				} else {
					String errmsg = ParseJson.getValue(msg, "errmsg");
					if (errmsg != null && !errmsg.equals("")) {
						// An errmsg of "user stop" shows no dialog. Any other non-empty errmsg,
						// and an empty or missing one, both show the same generic upload error.
						if (!errmsg.equals("user stop")) {
							Tools.showDialog(UploadDialog.this,
									getString(R.string.error),
									getString(R.string.upload_error));
						}

					} else {
						Tools.showDialog(UploadDialog.this,
								getString(R.string.error),
								getString(R.string.upload_error));
					}
				}
			}
		}
	};

	private void stopUpload(String name, boolean showdlg) {
		try {
			// Called with mPath, the same path that was passed to upload.
			if (mService != null)
				mService.stopUpload(name, showdlg);
		} catch (RemoteException e) {

		}
	}

	// waits until the transport dialog is laid out before filling in its text
	private Handler mHandler = new Handler() {
		// While the info text has no width yet, it checks again every 500 ms; if mUploadInfo is
		// null, it goes straight to setTransportDlgDesc.
		public void handleMessage(Message msg) {
			if (mUploadInfo != null && mUploadInfo.getWidth() <= 0) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 500);
			} else {
				setTransportDlgDesc();
			}
		}
	};

	/**
	 * Keeps the switch label and the domain field in step with mSubAccount.
	 */
	private void setSubAccountLayout() {
		if (mSubAccount) {
			mSwitchBtn.setText(R.string.login_switch_master);
			mSubAccountLayout.setVisibility(View.VISIBLE);
		} else {
			mSwitchBtn.setText(R.string.login_switch_sub);
			mSubAccountLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates new views each time and rebinds the field references to them. The dialog cannot be
	 * dismissed by going back: Cancel closes the activity, and OK tries a manual login.
	 */
	private void showLoginDlg() {
		LayoutInflater factory = LayoutInflater.from(this);
		View layoutView = factory.inflate(R.layout.login_dlg, null);
		mSwitchBtn = (Button) layoutView.findViewById(R.id.btn_switch);
		mSwitchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSubAccount = !mSubAccount;

				setSubAccountLayout();
			}
		});
		mSubAccountLayout = (View) layoutView
				.findViewById(R.id.layout_sub_account);
		mEditUser = (EditText) layoutView.findViewById(R.id.edit_user);
		mEditPassword = (EditText) layoutView.findViewById(R.id.edit_password);
		mEditPassword
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		mEditSubAccount = (EditText) layoutView
				.findViewById(R.id.edit_sub_account);

		setSubAccountLayout();

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.login_login));
		build.setView(layoutView);
		build.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		build.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doLogin(false);
					}
				});
		build.setCancelable(false);
		build.show();
	}

	/**
	 * The only button closes the activity, so the user cannot get past a missing network or a
	 * missing file.
	 */
	private void showExitDlg(int type) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.error));
		if (type == TYPE_WITHOUT_NET) {
			build.setMessage(getString(R.string.update_dlg_without_net));
		} else if (type == TYPE_DATA_NULL) {
			build.setMessage(getString(R.string.update_dlg_data_null));
		}
		build.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		build.setCancelable(false);
		build.show();
	}

	/**
	 * Closing the warning reopens the login dialog with newly inflated fields, so every failed
	 * check leads back to login.
	 */
	private void showWarnDlg(String msg) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.error));
		build.setMessage(msg);
		build.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showLoginDlg();
					}
				});
		build.setCancelable(false);
		build.show();
	}

	/**
	 * The checks run in order and the first failure shows its warning and returns false. The
	 * password must be 6 to 16 characters, so 5 fails and 16 passes. A sub-account needs a
	 * non-empty domain in which every character passes Tools.isNumber or Tools.isChar. A master
	 * user name must contain "@".
	 */
	private boolean checkRegularLogin() {
		boolean ret = false;

		String username = mEditUser.getText().toString();
		String password = mEditPassword.getText().toString();
		String domain = mEditSubAccount.getText().toString();

		if ((username == null) || (username.equals("")))
			showWarnDlg(getString(R.string.login_username_null));
		else if ((password == null) || (password.equals("")))
			showWarnDlg(getString(R.string.login_password_null));
		else if ((password.length() < 6) || (password.length() > 16)) {
			showWarnDlg(getString(R.string.login_password_error));
		} else {
			if (mSubAccount) {
				if ((domain == null) || (domain.equals(""))) {
					showWarnDlg(getString(R.string.login_domain_null));
				} else {
					for (int i = 0; i < domain.length(); i++) {
						if (Tools.isNumber(domain.charAt(i))
								|| Tools.isChar(domain.charAt(i)))
							continue;
						else {
							showWarnDlg(getString(R.string.login_domain_error));
							return ret;
						}
					}

					ret = true;
				}
			} else {
				if (username.indexOf("@") == -1) {
					showWarnDlg(getString(R.string.login_username_error));
					return ret;
				}

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Does nothing once the dialog has been closed or when no file name was resolved; otherwise it
	 * shows the file name and resets the percentage to 0%.
	 */
	private void setTransportDlgDesc() {
		if (mTransportDlg != null && mName != null) {
			Tools.setText(mUploadInfo, getString(R.string.transport_upload) + "\"" + mName + "\"", false);
			mUploadPercent.setText(getString(R.string.transport_percent_upload) + "0%");
		}
	}
}
