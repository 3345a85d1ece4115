/*
 * Opens one file for preview from the intent extras. It then either uses the local copy, fails at
 * once, or queues a download and waits for transfer events. Events arrive through TaskListener and
 * are matched to this screen by the remembered task ids, with UI changes posted to the main
 * thread. Subclasses override onPreviewLoaded, onPreviewFailed and onFileCovered, and switch
 * between the icon view and their own frames through the view helpers. The screen registers with
 * TransmissionManager in onCreate and removes itself in onDestroy.
 */
package com.zalsatec.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.file.FileActionHelper;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.ServerConfig;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Preview screen of a file: a header with the name and a close button, an icon view that shows the
 * download progress, and two frames the typed previews fill (customView, container). It fetches
 * the file into the download folder through the transfer manager and then calls onPreviewLoaded;
 * without a copy or a network it calls onPreviewFailed. Edited copies go back up with
 * ExceptionProgress, and onFileCovered runs when that upload has finished. Documents (office, PDF) are
 * previewed on the server, so they are not fetched. Used as is for files of no other preview type.
 */
public class BasePreviewActivity extends BaseActivity implements TaskListener {
    protected FileEntity currentFile;
    protected FileEntity parentFolder;
    /**
     * Read once from the intent, and each flag is false when its extra is absent.
     */
    protected boolean mOpenLocalFile, mIsOnlyPreview, mIsPastVersionPreview, mIsCurrentVersion, mIsNewFile;
    protected String lockUid;
    protected View headerView;
    protected ImageView closeButton;
    protected FrameLayout customView, container;
    protected ConflictDialog conflictDialog = new ConflictDialog();
    protected StatusPanel downloadDialog = new StatusPanel();
    private LinearLayout iconView;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Ids of the transfers this screen waits for. Null means none, and events for any other id are
     * ignored.
     */
    private String downloadId, uploadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_preview_base);
        // The file extra must be present, because lockUid, the title and the icon are read from it
        // straight away.
        currentFile = (FileEntity) getIntent().getSerializableExtra("openFile_FileEntity");
        parentFolder = (FileEntity) getIntent().getSerializableExtra("openFile_parentFile");
        mOpenLocalFile = getIntent().getBooleanExtra("openFile_Offline", false);
        mIsOnlyPreview = getIntent().getBooleanExtra("openFile_isOnlyPreview", false);
        mIsPastVersionPreview = getIntent().getBooleanExtra("is_pastverion_preview", false);
        mIsCurrentVersion = getIntent().getBooleanExtra("is_current_version", false);
        mIsNewFile = getIntent().getBooleanExtra("is_new_lenovo_box_txt", false);
        lockUid = currentFile.lockUid;
        headerView = findViewById(R.id.preview_header);
        closeButton = (ImageView) findViewById(R.id.preview_close);
        customView = (FrameLayout) findViewById(R.id.preview_custom);
        container = (FrameLayout) findViewById(R.id.preview_container);
        iconView = (LinearLayout) findViewById(R.id.preview_icon_view);
        progressBar = (ProgressBar) findViewById(R.id.preview_progress);
        statusText = (TextView) findViewById(R.id.preview_status);
        // The name is the last path segment, so /docs/plan.dwg shows plan.dwg.
        String name = new File(currentFile.path).getName();
        ((TextView) findViewById(R.id.preview_title)).setText(name);
        ((TextView) findViewById(R.id.preview_file_name)).setText(name);
        ((ImageView) findViewById(R.id.preview_file_icon)).setImageResource(FileUtils.getFileIconRes(name));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.preview_open_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileActionHelper.openWithExternalApp(BasePreviewActivity.this, getLocalFile());
            }
        });
        // Registered before loadPreview so that no event of the download it starts is missed.
        TransmissionManager.getInstance().addListener(this);
        if (!FileTypeUtils.isDocumentFile(currentFile.path)) {
            loadPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy does not cancel a running download. destroy does that.
        TransmissionManager.getInstance().removeListener(this);
    }

    /** Where the copy of the previewed file (or of its past version) lives. */
    protected File getLocalFile() {
        AppPreferences prefs = AppPreferences.getInstance();
        if (mIsPastVersionPreview) {
            // A past version gets its own relative path from AppPreferences, built from the type,
            // the version and the path.
            return new File(prefs.getDownloadPosition(AppContext.userId),
                    prefs.getPastVersionPath(currentFile.pathType, currentFile.version, currentFile.path));
        }
        // The current copy sits at download folder + pathType + path. For example, type x and path
        // /a/b.dwg give <download>/x/a/b.dwg.
        return new File(prefs.getDownloadPosition(AppContext.userId), currentFile.pathType + currentFile.path);
    }

    private void loadPreview() {
        File local = getLocalFile();
        // The copy counts as current when it exists and no hash is known, or its hash matches, or
        // an edit record exists. A locally edited copy is therefore shown rather than fetched
        // again.
        boolean upToDate = local.exists() && (StringUtils.isEmpty(currentFile.hash)
                || currentFile.hash.equals(FileHasher.hashFile(local)) || EditFileInfo.findByPath(currentFile.path,
                currentFile.pathType, currentFile.neid) != null);
        if (mOpenLocalFile || mIsNewFile || upToDate) {
            loaded();
        } else if (CommonUtils.getNetworkType(this) == 3 || !currentFile.canDownload() && !FileTypeUtils.isDownloadable(currentFile.path)) {
            onlyShowIconView();
            onPreviewFailed();
        } else if (FileTypeUtils.isVideo(currentFile.path) || FileTypeUtils.isAudio(currentFile.path)) {
            loaded(); // the video screen plays these from the server, or fetches them through its own download dialog
        } else {
            // The task id is the remote path, so the events for this download are recognised by
            // that path.
            TaskInfo task = new TaskInfo();
            task.id = currentFile.path;
            task.direction = TaskInfo.Direction.DOWNLOAD.name();
            task.remoteUrl = currentFile.path;
            task.length = currentFile.size;
            task.rev = currentFile.rev;
            task.hash = currentFile.hash;
            task.uid = AppContext.userId;
            task.neid = currentFile.neid;
            task.pathType = currentFile.pathType;
            task.from = currentFile.from;
            task.prefixNeid = currentFile.prefixNeid;
            task.state = 1;
            task.time = System.currentTimeMillis();
            if (mIsPastVersionPreview) {
                task.isOldversionDownload = 1;
                task.version = currentFile.version;
            }
            // Set before the task is queued so that even an immediate event already matches.
            downloadId = task.id;
            onlyShowIconView();
            showLoadingPercent(0);
            TransmissionManager.getInstance().addTask(task);
        }
    }

    private void loaded() {
        hideIconView();
        // The open-elsewhere button shows only when a copy is on disk, which streamed audio or
        // video may lack.
        findViewById(R.id.preview_open_other).setVisibility(getLocalFile().exists() ? View.VISIBLE : View.GONE);
        onPreviewLoaded();
    }

    /** The copy is ready. Plain previews offer to open it in another app. */
    protected void onPreviewLoaded() {
        // By default the icon view stays, with no progress bar and the size in bytes, such as 1234
        // B.
        onlyShowIconView();
        progressBar.setVisibility(View.GONE);
        statusText.setText(currentFile.size + " B");
        findViewById(R.id.preview_open_other).setVisibility(View.VISIBLE);
    }

    /** No copy could be had (no network, no download right, or the download failed). */
    protected void onPreviewFailed() {
        onlyShowIconView();
        statusText.setText(R.string.preview_download_failed);
    }

    /** The edited copy has reached the server: the edit record takes the copy's hash. */
    protected void onFileCovered() {
        // After the upload, the edit record takes the local copy's hash. Without a record or a
        // copy nothing changes.
        EditFileInfo info = EditFileInfo.findByPath(currentFile.path, currentFile.pathType, currentFile.neid);
        File local = getLocalFile();
        if (info != null && local.exists()) {
            info.hash = FileHasher.hashFile(local);
            info.update();
        }
    }

    public void progressException(final String message) {
        // Transfer callbacks may come from another thread, so the error is shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadDialog.showError(message);
            }
        });
    }

    /** Cancels a preview download that has not finished. */
    public void destroy() {
        // Only the id is filled in before cancelTask. Clearing downloadId makes any later events
        // of that task be ignored.
        if (downloadId != null) {
            TaskInfo task = new TaskInfo();
            task.id = downloadId;
            AppContext.getInstance().cancelTask(task);
            downloadId = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels the pending download before the screen closes.
        destroy();
        super.onBackPressed();
    }

    @Override
    public void onStateChanged(final TaskInfo task) {
        // A non-empty error means failure, and only finished or failed tasks that have an id go
        // further.
        final boolean failed = task.error != null && task.error.length() > 0;
        if (task.id == null || !(task.isFinished() || failed)) {
            return;
        }
        // Both the id and the direction must match.
        if (task.id.equals(downloadId) && TaskInfo.Direction.D.name().equals(task.direction)) {
            // Cleared before posting so a repeated event does not load the preview twice.
            downloadId = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (failed) {
                        progressException(task.error);
                        onPreviewFailed();
                    } else {
                        loaded();
                    }
                }
            });
        } else if (task.id.equals(uploadId) && TaskInfo.Direction.U.name().equals(task.direction)) {
            // This branch runs on the calling thread. progressException posts itself, and
            // onFileCovered does its hashing and record update there.
            uploadId = null;
            if (failed) {
                progressException(task.error);
            } else {
                onFileCovered();
            }
        }
    }

    @Override
    public void onProgressChanged(final TaskInfo task) {
        // A zero length would divide by zero, so such events are skipped. For example, 3000 of
        // 12000 bytes shows 25 percent.
        if (task.id != null && task.id.equals(downloadId) && task.length > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingPercent((int) (task.position * 100 / task.length));
                }
            });
        }
    }

    protected void onlyShowIconView() {
        customView.setVisibility(View.GONE);
        container.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    protected void hideIconView() {
        iconView.setVisibility(View.GONE);
    }

    protected void showLoadingPercent(int percent) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(percent);
        statusText.setText(getString(R.string.preview_downloading, percent));
    }

    protected void showErrorView(int messageId) {
        // Works like onlyShowIconView, but hides the progress bar and shows a fixed message.
        onlyShowIconView();
        progressBar.setVisibility(View.GONE);
        statusText.setText(messageId);
    }

    protected void dismissHeaderFooter() {
        headerView.setVisibility(View.GONE);
    }

    protected void showHeaderFooter() {
        headerView.setVisibility(View.VISIBLE);
    }

    protected void updateDownloadDialog(boolean uploaded) {
        // Reuses the status line, showing success after an upload and the download failure text
        // otherwise.
        statusText.setText(uploaded ? R.string.update_cloud_success : R.string.preview_download_failed);
    }

    /** Read-only preview of a file another user has locked: tells the user so. */
    protected void checkFileIsLocked() {
        // Only warns the user, because nothing here blocks editing.
        if (FileEntity.isLockedByOther(lockUid)) {
            Toast.makeText(this, R.string.preview_locked_by_other, Toast.LENGTH_LONG).show();
        }
    }

    /** The server's own rendering of the document (preview router) in the screen's web view. */
    protected void privateOfficePreview() {
        WebView web = (WebView) findViewById(R.id.webview);
        // Only the path is encoded. The type, prefix, revision and neid go into the query exactly
        // as they are.
        String url = ServerConfig.getInstance().getPreviewBaseUrl() + "/preview_router?type=doc&root=databox&path=/"
                + StringUtils.encodePath(currentFile.path) + "&path_type=" + currentFile.pathType
                + "&prefix_neid=" + currentFile.prefixNeid + "&rev=" + currentFile.rev + "&neid=" + currentFile.neid;
        Map<String, String> headers = new HashMap<String, String>();
        // The session cookie is sent only when one is known.
        if (RequestParser.sessionCookie != null) {
            headers.put("Cookie", RequestParser.sessionCookie);
        }
        web.loadUrl(url, headers);
    }

    /** The edit record of the previewed file's local copy (made from the file when there is none). */
    protected EditFileInfo editFileFromFileEntity() {
        EditFileInfo info = EditFileInfo.findByPath(currentFile.path, currentFile.pathType, currentFile.neid);
        // A record is created and saved only once, and later calls find it by path, type and neid.
        if (info == null) {
            info = new EditFileInfo();
            info.uid = AppContext.userId;
            info.remoteUrl = currentFile.path;
            info.fileName = new File(currentFile.path).getName();
            info.parentUrl = new File(currentFile.path).getParent();
            info.rev = currentFile.rev;
            info.bytes = currentFile.size;
            info.hash = currentFile.hash;
            info.neid = currentFile.neid;
            info.pathType = currentFile.pathType;
            info.from = currentFile.from;
            info.prefixNeid = currentFile.prefixNeid;
            info.save();
        }
        return info;
    }

    /**
     * Uploads the edited local copy of info over the file on the server (into target, else into
     * the file's own folder); onFileCovered follows when it is done.
     */
    protected void ExceptionProgress(FileEntity target, EditFileInfo info, boolean keepOpen) {
        File local = info.getLocalFile();
        TaskInfo task = new TaskInfo();
        // The id is the local absolute path, unlike a download's remote path, so this upload's
        // events are told apart.
        task.id = local.getAbsolutePath();
        task.direction = TaskInfo.Direction.UPLOAD.name();
        task.localPath = local.getAbsolutePath();
        // With a target, the upload goes to that folder and uses its neid. Without one, it goes to
        // the file's parent folder with the record's own neid.
        task.remoteUrl = target != null ? target.path : info.parentUrl;
        task.length = local.length();
        task.state = 1;
        task.time = System.currentTimeMillis();
        task.uid = AppContext.userId;
        task.pathType = info.pathType;
        task.from = info.from;
        task.prefixNeid = info.prefixNeid;
        task.neid = target != null ? target.neid : info.neid;
        // Set before queuing so that the finishing event reaches onFileCovered.
        uploadId = task.id;
        TransmissionManager.getInstance().addTask(task);
    }

    /** Tells the user the cloud copy and the local copy differ, and lets them choose one. */
    protected class ConflictDialog {
        public void showConflict(String userId, String spaceName, String message, final String path,
                                 final String pathType, final FileEntity file) {
            new AlertDialog.Builder(BasePreviewActivity.this).setTitle(R.string.warm_tip).setMessage(message)
                    .setPositiveButton(R.string.preview_conflict_upload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uploading keeps the local edit and sends it over the cloud file.
                            ExceptionProgress(null, EditFileInfo.findByPath(path, pathType, file.neid), false);
                        }
                    })
                    .setNegativeButton(R.string.preview_conflict_cloud, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting the copy and its record leaves no local copy, so the next
                            // preview downloads the server version.
                            EditFileInfo info = EditFileInfo.findByPath(path, pathType, file.neid);
                            if (info != null) {
                                info.getLocalFile().delete();
                                info.remove();
                            }
                        }
                    }).show();
        }
    }

    /** Shows transfer errors in the icon view. */
    protected class StatusPanel {
        public void showError(String message) {
            statusText.setText(message);
            Toast.makeText(BasePreviewActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        public void showDownloadError(String message) {
            // Switches to the icon view first so that the error shows even over a subclass's
            // preview.
            onlyShowIconView();
            showError(message);
        }
    }
}
