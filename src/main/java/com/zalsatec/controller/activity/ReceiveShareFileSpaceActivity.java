/*
 * Receives files shared into the app and lets the user pick where to upload them. Files come from
 * the app's own share-to-box extras, a single SEND or VIEW stream URI, or a SEND_MULTIPLE list.
 * Only existing files outside the app's data directory are kept, and they are gathered into two
 * parallel lists. Without a login, the paths are forwarded to AppStart. Otherwise a space click
 * either hands the paths to ShareUploadPositionActivity or, in choose-folder mode, opens
 * FileBrowserActivity and relays its result. onActivityResult with request 0 turns every selected
 * file into an upload task for the returned folder and passes them to TransmissionManager.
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
import com.zalsatec.controller.BaseActivity;
import com.zalsatec.controller.BaseFragmentActivity;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.util.Permissions;
import com.zalsatec.util.UriFileUtil;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ReceiveShareFileSpaceActivity extends BaseFragmentActivity {
    private boolean shareToBox;
    private int mode;
    /**
     * Every accepted file is added to selectedFiles and its path to selectedPaths together, so
     * index i in one list matches index i in the other.
     */
    private ArrayList<File> selectedFiles;
    private ArrayList<String> selectedPaths;
    private TextView diskLabel, personalFileLabel;
    private final int valueZero = 0, valueOne = 1, valueTwo = 2;
    private View diskView = null, personalFileView = null, personalShareView = null, receivedShareView = null;
    private ImageView backButton = null;
    private TextView titleView = null;
    private AppPreferences accountManager;
    private Pattern contentUriPattern = Pattern.compile("^content://.+");

    public ReceiveShareFileSpaceActivity() {
        selectedFiles = new ArrayList<File>();
        selectedPaths = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_file_type);

        accountManager = AppPreferences.getInstance();
        Intent intent = this.getIntent();
        // These are the same extra keys this class puts on the login intent below, so a list of
        // plain paths can be passed back in under them.
        shareToBox = getIntent().getBooleanExtra("box.intent.share.to.box", false);

        if (shareToBox) {
            // When the flag is set, this list must be present, since it is iterated without a null
            // check.
            ArrayList<String> sharedPaths = getIntent().getStringArrayListExtra("box.intent.share.to.box.paths");
            selectedPaths = new ArrayList<String>();

            for (String filePath : sharedPaths) {
                File sharedFile = new File(filePath);
                // Files inside the app's private data directory are dropped; see isInAppDataDir.
                if (!isInAppDataDir(sharedFile)) {
                    selectedPaths.add(filePath);
                    selectedFiles.add(sharedFile);
                }
            }
        }

        // Without the extra the activity runs in share mode.
        this.mode = intent.getIntExtra(AppConstants.EXTRA_UPLOAD_MODE, AppConstants.UPLOAD_MODE_SHARE);
        String action = intent.getAction();
        String type = intent.getType();

        // In choose-folder mode no files are gathered and no empty check runs, because the
        // activity is only used to pick a destination folder.
        if (mode != AppConstants.UPLOAD_MODE_CHOOSE_FOLDER) {
            boolean checkedInCallback = false;
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                if (type != null) {
                    final Uri fileUri;
                    // SEND carries the file in EXTRA_STREAM, while VIEW carries it as the intent
                    // data.
                    if ("android.intent.action.SEND".equals(action)) {
                        fileUri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                    } else if ("android.intent.action.VIEW".equals(action)) {
                        fileUri = intent.getData();
                    } else {
                        fileUri = null;
                    }

                    if (fileUri != null) {
                        // Files are added only after storage permission is granted, which may be
                        // after onCreate returns, so the empty check for this file runs in the callback.
                        checkedInCallback = true;
                        requestPermissions(Permissions.STORAGE, new BaseActivity.PermissionCallback() {
                            @Override
                            public void onResult(boolean allow) {
                                if (allow) {
                                    // Runs only after permission is granted, so resolving the URI
                                    // to a file waits until then.
                                    File file = UriFileUtil.getFileFromUri(fileUri, ReceiveShareFileSpaceActivity.this);
                                    String filePath = file.getAbsolutePath();

                                    if (file.exists() && !("file".equals(fileUri.getScheme()) && isInAppDataDir(file))) {
                                        selectedPaths.add(filePath);
                                        selectedFiles.add(file);
                                    }
                                }
                                // Runs on denial too, and then the activity finishes unless the
                                // share-to-box extras already supplied files.
                                if (selectedFiles.size() == 0) {
                                    Toast.makeText(ReceiveShareFileSpaceActivity.this, ReceiveShareFileSpaceActivity.this.getString(R.string.share_receive_nosupport, ReceiveShareFileSpaceActivity.this.getString(R.string.app_name)),
                                            Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                // Each stream URI becomes a candidate file path; null entries are skipped.
                ArrayList<Uri> sharedUris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");

                Iterator<Uri> it = sharedUris.iterator();
                while (it.hasNext()) {
                    Uri uri = it.next();
                    if (uri != null) {
                        String filePath = "";
                        if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
                            try {
                                // Tries the MediaStore data column first and falls back to the
                                // URI's raw path when that gives null or throws.
                                filePath = getRealPathFromURI(uri);
                                if (filePath == null) {
                                    filePath = uri.getPath();
                                }
                            } catch (Exception e) {
                                filePath = uri.getPath();
                            }
                        } else if ("android.intent.action.VIEW".equals(action)) {
                            filePath = uri.getPath();
                        }

                        File file = new File(filePath);
                        if (file.exists()) {
                            if (!isInAppDataDir(file)) {
                                selectedPaths.add(filePath);
                                selectedFiles.add(file);
                            }
                        } else {
                            // retry with the part of the path starting at the external storage root
                            int storageIndex = filePath.indexOf(Environment
                                    .getExternalStorageDirectory().getPath());
                            // For example, if the storage root is /storage/emulated/0, the path
                            // /files/storage/emulated/0/a.jpg is retried as
                            // /storage/emulated/0/a.jpg. The substring is used only if that file
                            // exists and is outside the data directory.
                            if (storageIndex >= 0) {
                                filePath = filePath.substring(storageIndex);
                                file = new File(filePath);
                                if (file.exists() && !isInAppDataDir(file)) {
                                    selectedPaths.add(filePath);
                                    selectedFiles.add(file);
                                }
                            }
                        }
                    }
                }
            }

            // A single SEND or VIEW file is checked in the permission callback instead of here.
            if (!checkedInCallback && selectedFiles.size() == 0) {
                Toast.makeText(ReceiveShareFileSpaceActivity.this, this.getString(R.string.share_receive_nosupport, this.getString(R.string.app_name)),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        // finish() above does not end onCreate, so this login check and the view setup below still
        // run after an empty-share finish.
        if (!AppContext.isLogin) {
            Intent intentLogin = new Intent(ReceiveShareFileSpaceActivity.this, AppStart.class);
            intentLogin.putExtra("box.intent.share.to.box", true);
            // The collected paths go with the login intent under the share-to-box keys read at the
            // top of onCreate.
            intentLogin.putStringArrayListExtra("box.intent.share.to.box.paths", selectedPaths);
            this.startActivity(intentLogin);
            finish();
        }

        diskView = findViewById(R.id.chose_disk);
        diskView.setVisibility(View.VISIBLE);
        diskLabel = (TextView) findViewById(R.id.tv_chose_disk);
        diskLabel.setText(AppPreferences.getInstance().getSpaceName());
        personalFileView = findViewById(R.id.chose_personalfile);
        personalFileLabel = (TextView) findViewById(R.id.tv_chose_personalfile);
        personalFileLabel.setText(AppPreferences.getInstance().getPersonalSpaceName());
        personalShareView = findViewById(R.id.chose_personalshare);
        receivedShareView = findViewById(R.id.chose_receivedshare);
        receivedShareView.setVisibility(View.VISIBLE);
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.activity_title);
        // An account whose role and user name are both admin sees only the enterprise disk entry.
        if ("admin".equals(accountManager.getUserRole()) && "admin".equals(accountManager.getUserName())) {
            personalFileView.setVisibility(View.GONE);
            personalShareView.setVisibility(View.GONE);
            receivedShareView.setVisibility(View.GONE);
        }

        // All four entries and the back button are handled by onClick below.
        diskView.setOnClickListener(this);
        personalFileView.setOnClickListener(this);
        personalShareView.setOnClickListener(this);
        receivedShareView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        titleView.setText(R.string.chose_upload_position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chose_disk:
                // Each entry maps to a fixed path-type string that toChoseUploadPosition passes on
                // unchanged.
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
            case R.id.back:
                finish();
                break;

            default:
                break;
        }

    }

    public void toChoseUploadPosition(String type) {
        // In share mode the paths are handed on and this activity closes; in choose-folder mode it
        // stays open to relay the browser's result. In any other mode a click does nothing.
        if (mode == AppConstants.UPLOAD_MODE_SHARE) {
            Intent intent = new Intent(ReceiveShareFileSpaceActivity.this, ShareUploadPositionActivity.class);
            intent.putExtra("com.zalsatec.intent.extra.PATH_TYPE", type);
            intent.putStringArrayListExtra("box.intent.share.to.box.paths", selectedPaths);
            startActivity(intent);
            finish();
        } else if (mode == AppConstants.UPLOAD_MODE_CHOOSE_FOLDER) {
            FileEntity openFolder = new FileEntity();
            // Browsing starts at the root of the chosen space.
            openFolder.path = "/";
            openFolder.pathType = type;
            Intent intent = new Intent().setClass(ReceiveShareFileSpaceActivity.this, FileBrowserActivity.class);
            intent.putExtra("OpenFolder", openFolder);
            intent.putExtra(AppConstants.EXTRA_UPLOAD_MODE, AppConstants.UPLOAD_MODE_CHOOSE_FOLDER);
            // Request code 2 is the one onActivityResult checks to relay the picked folder.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is read without a null check on this branch, so request 0 with result 0 must come
        // with an intent. Nothing happens when it carries no destination folder.
        if (requestCode == 0 && resultCode == 0) {
            FileEntity folder = (FileEntity) data.getSerializableExtra("com.zalsatec.intent.extra.SHARE_TYPE_DESTINATION");

            if (folder != null) {
                ArrayList<TaskInfo> uploadTasks = new ArrayList<TaskInfo>();

                for (File selectedFile : selectedFiles) {
                    TaskInfo uploadTask = new TaskInfo();
                    // The task id is the file's absolute path, the same value as localPath.
                    uploadTask.id = selectedFile.getAbsolutePath();
                    uploadTask.direction = TaskInfo.Direction.U.toString();
                    uploadTask.localPath = selectedFile.getAbsolutePath();
                    // Every task gets the same destination folder and its identifiers; only the id
                    // and local path differ per file.
                    uploadTask.remoteUrl = folder.path;
                    uploadTask.state = 1;
                    uploadTask.time = System.currentTimeMillis();
                    uploadTask.uid = AppContext.userId;
                    uploadTask.pathType = folder.pathType;
                    uploadTask.prefixNeid = folder.prefixNeid;
                    uploadTask.from = folder.from;
                    uploadTask.neid = folder.neid;
                    uploadTasks.add(uploadTask);
                }
                // All tasks are submitted in one call, after which the activity closes.
                TransmissionManager.getInstance().addTasks(uploadTasks);
                finish();
            }
        } else if (requestCode == 2 && resultCode == -1) {
            // The browser's result intent is passed unchanged to this activity's caller; without
            // data the activity stays open.
            if (data != null) {
                setResult(-1, data);
                finish();
            }
        }
    }

    /**
     * Compares canonical paths, so symbolic links and ".." parts are resolved first. With the data
     * directory at /data/user/0/pkg, the path /data/user/0/pkg/x matches, but /data/user/0/pkg2/x
     * does not, because the separator is appended before the prefix test. If either path cannot be
     * resolved, the file counts as inside and is rejected.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Non-content URIs return their raw path. For content URIs, the first row's DATA column
     * replaces it. When the query finds no row the raw path is kept, while a null column value
     * returns null, which the caller replaces with the raw path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String path = contentUri.getPath();
        if (contentUriPattern.matcher(contentUri.toString()).matches()) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);

            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }

            cursor.close();
        }
        return path;
    }
}
