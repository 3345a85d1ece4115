/*
 * Sits between a screen's Activity and the server for file work. Most public methods first call
 * CommonUtils.getNetworkType, where a result of 3 only shows the error_net toast. They then
 * usually check a permission on the FileEntity, build a request task and hand it to
 * AsyncOperationEngine. The callbacks show toasts or dialogs and report either to the shared
 * fileChangeListener or to a per-call listener from the interfaces declared below. Two dialogs
 * built once in the constructor are shared by all calls: a loading spinner toggled around single
 * requests, and a non-cancelable progress dialog that pollAsyncTask drives while server-side move,
 * copy or delete jobs run.
 */
package com.zalsatec.controller.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.activity.PreviewNoteActivity;
import com.zalsatec.controller.activity.PreviewTXTActivity;
import com.zalsatec.controller.activity.link.ShareLinkActivity;
import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.CacheManager;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.impower.ImPowerInfo;
import com.zalsatec.model.listener2.FileOperationListener;
import com.zalsatec.model.message.NoticeItem;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TransmissionManager;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.task.file.ReadFileOperation;
import com.zalsatec.network.request.AccountDetailTask;
import com.zalsatec.network.request.ShareDetailTask;
import com.zalsatec.network.request.BatchOperationTask;
import com.zalsatec.network.request.FileListBatchTask;
import com.zalsatec.network.request.FileDetailTask;
import com.zalsatec.network.request.FetchRangeTask;
import com.zalsatec.network.request.CreateFolderTask2;
import com.zalsatec.network.request.ListEntriesTask;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.network.request.FetchFileTask;
import com.zalsatec.network.request.FetchInfoByFileTask;
import com.zalsatec.network.request.BatchQueryTask;
import com.zalsatec.network.request.RefreshFilesTask;
import com.zalsatec.network.request.KeyedTask;
import com.zalsatec.network.request.FetchPageTask;
import com.zalsatec.network.request.IdLookupTask;
import com.zalsatec.api.query.GetInfoTask;
import com.zalsatec.api.query.GetDetailTask;
import com.zalsatec.api.query.GetListTask;
import com.zalsatec.api.query.GetUserTask;
import com.zalsatec.api.impower.GetPermissionTask;
import com.zalsatec.api.impower.GetPowerTask;
import com.zalsatec.api.impower.GetRoleTask;
import com.zalsatec.api.impower.ImPowerListTask;
import com.zalsatec.net.task.info.RootInfoTask;
import com.zalsatec.api.user.CurrentUserTask;
import com.zalsatec.api.user.QueryByIdTask;
import com.zalsatec.network.request.UserInfoTask;
import com.zalsatec.api.user.UserLookupTask;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.DialogUtils;
import com.zalsatec.util.helper.StringUtils;
import com.zalsatec.view.dialog.ResDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for file operations that forms the business logic layer.
 * This controller handles UI interactions and coordinates between
 * file operations and their callbacks.
 */
public class FileActionController {
    public final String FOLDER_TYPE = "folder";
    public final String NOTE_TYPE = "leboxnote";
    public final String TXT_TYPE = "txt";

    /**
     * The activity hosts every dialog, toast and startActivity call. fileStore renders the
     * property dialogs. appContext is the application singleton used for direct downloads, task
     * cancellation and string lookups.
     */
    private Activity activity;
    private FilePropertyHelper fileStore;
    private AppContext appContext;
    /**
     * Shared sink for results of created folders, moves, copies, deletes and offline deletes. Only
     * deleteFilesRequest checks it for null; the other callbacks call it directly, so the listener
     * passed to the constructor has to be non-null for those paths.
     */
    private FileOperationListener fileChangeListener;
    /**
     * Written only by addDownloadTasks. Its background step sets the flag and adds one to the
     * counter for every stored task whose remoteUrl matches a selected path. onPostExecute resets
     * both to false and 0 once the batch is handed to TransmissionManager.
     */
    private boolean hasExistingTask = false;
    private int pendingTaskCount = 0;
    /**
     * loadingDialog is the spinner around single requests. progressBar, titleText and progressText
     * live inside progressDialog's view and are changed only by pollAsyncTask and hideProgress.
     */
    private Dialog loadingDialog;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView progressText;
    private Dialog progressDialog;

    /**
     * Both shared dialogs are built right away through initDialogs, with the given activity as
     * their owner. The same controller then reuses them for every operation it starts.
     */
    public FileActionController(Activity activity, FileOperationListener listener) {
        this.activity = activity;
        fileChangeListener = listener;
        fileStore = new FilePropertyHelper(this.activity);
        appContext = AppContext.getInstance();
        initDialogs();
    }

    /**
     * Open a downloaded file with an external app
     */
    public boolean openDownloadedFile(FileEntity entity, boolean isPastVersion) {
        // Returns false only when the file may be downloaded but no usable local copy exists,
        // which lets the caller fall back to a download. When download permission is missing it
        // shows a toast and still returns true.
        if (entity.canDownload()) {
            com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_download), activity.getString(R.string.action_download_disklist_picture), activity.getString(R.string.content_file));
            // Past versions are kept at the path AppPreferences.getPastVersionPath builds from
            // pathType, version and path. That location is separate from the current copy, which
            // sits at pathType + path under the user's download position.
            if (isPastVersion) {
                File file = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), AppPreferences.getInstance().getPastVersionPath(entity.pathType, entity.version, entity.path));
                if (!file.exists()) {
                    return false;
                }
                FileActionHelper.openWithExternalApp(activity, file);
            } else {
                EditFileInfo editInfo = EditFileInfo.findByPath(entity.path);
                File file = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path);
                // The current copy opens only when the file exists and a valid EditFileInfo record
                // for the same path also exists. A file on disk without that record is treated as
                // missing and gives false.
                if (!file.exists() || editInfo == null || !editInfo.isValid()) {
                    return false;
                }
                FileActionHelper.openWithExternalApp(activity, file);
            }
        } else {
            Toast.makeText(activity, R.string.no_permission_download, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Download a file
     */
    public void download(FileEntity entity) {
        startDownload(entity, false);
    }

    /**
     * Queue a download of the past version that entity's rev and version name (history screen);
     * it is stored under the past-version path (AppPreferences.getTaskPath).
     */
    public void downloadVersion(FileEntity entity) {
        // The network is checked before permission, so an entity without download rights still
        // gets error_net first when the network type is 3.
        if (CommonUtils.getNetworkType(activity) == 3) {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        } else if (!entity.canDownload()) {
            Toast.makeText(activity, R.string.no_permission_download, Toast.LENGTH_LONG).show();
        } else {
            // The task id and remoteUrl are both the remote path, and isOldversionDownload = 1
            // together with rev and version marks this as a past-version download. Length is taken
            // from entity.bytes here, while the other task builders in this class use entity.size.
            TaskInfo task = new TaskInfo();
            task.id = entity.path;
            task.direction = TaskInfo.Direction.DOWNLOAD.name();
            task.remoteUrl = entity.path;
            task.rev = entity.rev;
            task.version = entity.version;
            task.isOldversionDownload = 1;
            task.length = entity.bytes;
            task.uid = AppContext.userId;
            task.neid = entity.neid;
            task.pathType = entity.pathType;
            task.from = entity.from;
            task.prefixNeid = entity.prefixNeid;
            task.hash = entity.hash;
            TransmissionManager.getInstance().addTask(task);
        }
    }

    /**
     * Start downloading a file
     */
    public void startDownload(FileEntity entity, boolean bool) {
        // The boolean picks the route: true queues a TaskInfo through addDownloadTask, and false
        // hands the entity to AppContext.downloadFile. download() always passes false.
        if (CommonUtils.getNetworkType(activity) != 3) {
            // A file without download permission still passes when FileTypeUtils.isDownloadable
            // accepts its path. addDownloadTask sends such files to the thumbnail cache instead of
            // the download folder.
            if (entity.canDownload() || FileTypeUtils.isDownloadable(entity.path)) {
                com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_download), activity.getString(R.string.action_download_disklist_picture), activity.getString(R.string.content_file));
                if (bool) {
                    addDownloadTask(entity);
                } else {
                    appContext.downloadFile(entity);
                }
            } else {
                Toast.makeText(activity, R.string.no_permission_download, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Download a file unless the local copy is up to date
     */
    public void openFile(final FileEntity entity) {
        if (CommonUtils.getNetworkType(activity) == 3) {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
            return;
        }
        // Lists the entity itself (offset 0, limit 10) so the first returned entry carries the
        // server's current hash. Any non-200 code is read as the remote file no longer existing
        // and ends in a toast.
        AsyncOperationEngine.execute(new FileListTask(entity, 0, 10, "", "", false, new FileListTask.FileListCallback() {
            @Override
            public void onResult(final int code, final List<FileEntity> files) {
                if (code == 200) {
                    final FileEntity remoteFile = files.get(0);
                    File file = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path);
                    // A missing local file, or a local path that is a directory, goes straight to
                    // download(remoteFile). Only a regular file is read and compared.
                    if (file.exists()) {
                        if (file.isFile()) {
                            AsyncOperationEngine.execute(new ReadFileOperation(file, new ReadFileOperation.ContentCallback() {
                                @Override
                                public void onContentLoaded(String content) {
                                    // The string ReadFileOperation delivers for the local file is
                                    // compared with remoteFile.hash. Equal values only toast that
                                    // the file is up to date; anything else downloads the remote
                                    // entry, which carries the fresh rev and hash.
                                    if (remoteFile.hash.equals(content)) {
                                        Toast.makeText(activity, R.string.file_up_to_date, Toast.LENGTH_SHORT).show();
                                    } else {
                                        //Need download from server.
                                        download(remoteFile);
                                    }
                                }
                            }));
                        } else {
                            download(remoteFile);
                        }
                    } else {
                        download(remoteFile);
                    }
                } else {
                    Toast.makeText(activity, R.string.remote_file_not_exist, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Add multiple files to download task
     */
    public void addDownloadTasks(final List<FileEntity> mFiles) {
        // TaskInfo.loadAllByUid reads the stored tasks, so one TaskInfo per selected entity is
        // built in doInBackground. onPostExecute then adds the whole batch to TransmissionManager
        // on the main thread. Unlike addDownloadTask, this path runs no network or permission
        // check.
        new AsyncTask<String, Void, Object>() {
            @Override
            protected List<TaskInfo> doInBackground(String... params) {
                List<TaskInfo> tasks = TaskInfo.loadAllByUid(AppContext.userId);
                List<TaskInfo> taskInfos = new ArrayList<>();
                for (FileEntity selected : mFiles) {
                    if (tasks != null) {
                        // Each stored task whose remoteUrl equals the selected path bumps the
                        // shared flag and counter. The new TaskInfo is still built and added for
                        // that selection either way.
                        for (TaskInfo info : tasks) {
                            if (info.remoteUrl.equals(selected.path)) {
                                hasExistingTask = true;
                                pendingTaskCount++;
                            }
                        }
                    }

                    // Every task here gets state 1 and its length from size. Folder selections are
                    // marked with isFolderTask = 1. Unlike addDownloadTask, reservedInt and
                    // version stay unset.
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.id = selected.path;
                    taskInfo.direction = TaskInfo.Direction.DOWNLOAD.name();
                    taskInfo.remoteUrl = selected.path;
                    taskInfo.length = selected.size;
                    taskInfo.state = 1;
                    taskInfo.uid = AppContext.userId;
                    taskInfo.neid = selected.neid;
                    taskInfo.pathType = selected.pathType;
                    taskInfo.rev = selected.rev;
                    taskInfo.from = selected.from;
                    taskInfo.hash = selected.hash;
                    taskInfo.prefixNeid = selected.prefixNeid;
                    if (selected.isFolder) {
                        taskInfo.isFolderTask = 1;
                    }
                    taskInfos.add(taskInfo);
                }
                return taskInfos;
            }

            @Override
            protected void onPostExecute(Object o) {
                List<TaskInfo> tasks = (List<TaskInfo>) o;
                TransmissionManager.getInstance().addTasks(tasks);
                // Both values are instance fields, so two batches started close together update
                // and reset the same pair.
                hasExistingTask = false;
                pendingTaskCount = 0;

            }
        }.execute();
        // Reported as soon as the background task is started, before any TaskInfo is actually
        // queued.
        com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_download), activity.getString(R.string.action_download_disklist), activity.getString(R.string.content_file));
    }

    // Convert collection entries to file entities and download them.
    public void downloadFiles(List<FavoriteFile> files) {
        // Each FavoriteFile is turned into a FileEntity with FileEntity.fromFavorite, and the list
        // goes through addDownloadTasks in one batch.
        List<FileEntity> mFiles = new ArrayList<FileEntity>();
        for (FavoriteFile mFile : files) {
            mFiles.add(FileEntity.fromFavorite(mFile));
        }
        addDownloadTasks(mFiles);
    }

    // Convert list items to file entities and download them.
    public void downloadFiles2(List<CacheManager> files) {
        // Same as downloadFiles, but converts CacheManager items with FileEntity.fromOffline.
        List<FileEntity> mFiles = new ArrayList<FileEntity>();
        for (CacheManager mFile : files) {
            mFiles.add(FileEntity.fromOffline(mFile));
        }
        addDownloadTasks(mFiles);
    }

    /**
     * Add a file to download task
     */
    public void addDownloadTask(final FileEntity entity) {
        // Same gate as startDownload: network type 3 shows error_net, and a file passes with
        // either download permission or a type FileTypeUtils.isDownloadable accepts.
        if (CommonUtils.getNetworkType(activity) != 3) {
            if (entity.canDownload() || FileTypeUtils.isDownloadable(entity.path)) {
                new AsyncTask<String, Void, Object>() {
                    @Override
                    protected List<TaskInfo> doInBackground(String... params) {
                        List<TaskInfo> taskInfos = new ArrayList<>();

                        TaskInfo taskInfo = new TaskInfo();
                        taskInfo.id = entity.path;
                        taskInfo.direction = TaskInfo.Direction.DOWNLOAD.name();
                        taskInfo.remoteUrl = entity.path;
                        taskInfo.length = entity.size;
                        taskInfo.state = 1;
                        taskInfo.uid = AppContext.userId;
                        taskInfo.neid = entity.neid;
                        taskInfo.pathType = entity.pathType;
                        taskInfo.rev = entity.rev;
                        taskInfo.from = entity.from;
                        taskInfo.hash = entity.hash;
                        taskInfo.prefixNeid = entity.prefixNeid;
                        if (entity.isFolder) {
                            taskInfo.isFolderTask = 1;
                        }
                        // reservedInt = 1 and the entity's version are set only on this
                        // single-file path, which marks these tasks apart from the batches
                        // addDownloadTasks builds.
                        taskInfo.reservedInt = 1;
                        taskInfo.version = entity.version;
                        // A file that lacks download permission but is of a downloadable type is
                        // written to StorageUtil.getThumbCachePath rather than the download
                        // folder. Its access value also travels in reservedIntAc.
                        if (!entity.canDownload() && FileTypeUtils.isDownloadable(entity.path)) {
                            taskInfo.localPath = StorageUtil.getThumbCachePath(activity, entity.path);
                            taskInfo.reservedIntAc = entity.access;
                        }
                        taskInfos.add(taskInfo);
                        return taskInfos;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        List<TaskInfo> tasks = (List<TaskInfo>) o;
                        TransmissionManager.getInstance().addTasks(tasks);
                    }
                }.execute();
            } else {
                Toast.makeText(activity, R.string.no_permission_download, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel a download task
     */
    public void cancelDownload(FileEntity entity) {
        // Only id is filled in, and it holds the remote path, the same value every task builder in
        // this class uses as id.
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.id = entity.path;
        appContext.cancelTask(taskInfo);
    }

    /**
     * Collect a file
     */
    public void collect(FileEntity entity, FileCollectListener listener) {
        collectFile(entity, listener);
    }

    /**
     * Collect a file
     */
    private void collectFile(final FileEntity entity, final FileCollectListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // FileDetailTask with the argument 1 sends the collect request. On 200 the reply's id
            // becomes bookmarkId, the entity is flagged as bookmarked and saved locally, and only
            // then is the optional listener told.
            AsyncOperationEngine.execute(new FileDetailTask(entity, 1, new FileDetailTask.FileDetailCallback() {
                @Override
                public void onResult(int code, JSONObject result) {
                    if (code == 200) {
                        showToast(appContext.getString(R.string.file_collect_success));
                        entity.bookmarkId = result.optInt("id");
                        entity.isBookmark = true;
                        entity.save();
                        if (listener != null) {
                            listener.onCollected(entity);
                        }
                    } else if (code == 403) {
                        showToast(appContext.getString(R.string.info_file_iscollected));
                    } else {
                        // Any other code shows the server's message field as a toast through the
                        // static showToast.
                        String message = result.optString("message");
                        showToast(message);
                    }
                }
            }));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel collect by IDs
     */
    public void cancelCollectByIds(String ids, final SimpleCompletionListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // ids goes out as one request. On 200 the optional listener runs before the success
            // toast; on any other code only the server message is shown.
            AsyncOperationEngine.execute(new AccountDetailTask(ids,
                    new AccountDetailTask.AccountDetailCallback() {
                        @Override
                        public void onResult(int code, JSONObject result) {
                            if (code == 200) {
                                if (listener != null) {
                                    listener.onComplete();
                                }
                                Toast.makeText(appContext, R.string.file_cancelcollect_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(appContext, result.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel collect for file list
     */
    public void cancelCollect(List<FavoriteFile> files, SimpleCompletionListener listener) {
        // Joins the onlineId values with commas and then trims the trailing comma. For ids 7 and
        // 12 the loop builds "7,12," and the substring leaves "7,12". An empty list leaves "" and
        // still sends the request.
        String ids = "";
        for (FavoriteFile file : files) {
            ids += file.onlineId + ",";
        }
        if (!ids.equals("")) {
            ids = ids.substring(0, ids.length() - 1);
        }
        cancelCollectByIds(ids, listener);
    }

    /**
     * Cancel collect for file list (2)
     */
    public void cancelCollect2(List<FileEntity> files, SimpleCompletionListener listener) {
        // Same joining as cancelCollect, but reads collectionId from each FileEntity, so ids 3 and
        // 9 become "3,9".
        String ids = "";
        for (FileEntity file : files) {
            ids += file.collectionId + ",";
        }
        if (!ids.equals("")) {
            ids = ids.substring(0, ids.length() - 1);
        }
        cancelCollectByIds(ids, listener);
    }

    /**
     * List collected files
     */
    public void listDirectory(int neid, int orderBy, final DirectoryPageListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Fetches collected entries for neid in orderBy order, without the loading dialog.
            // content is parsed into FavoriteFile objects, and has_more tells the listener whether
            // another page exists. The listener may be null.
            AsyncOperationEngine.execute(new FetchRangeTask(neid, orderBy, new FetchRangeTask.InfoCallback() {
                @Override
                public void onResult(int code, JSONObject result) {
                    if (code == 200) {
                        List<FavoriteFile> directories = FavoriteFile.listFromJson(result.optJSONArray("content"));
                        boolean hasMore = result.optBoolean("has_more");
                        if (listener != null) {
                            listener.onLoaded(directories, hasMore);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                }
            }));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * List collected files while showing the loading dialog
     */
    public void listDirectoryPage(int neid, int orderBy, int limit, final DirectoryPageListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Works like listDirectory with an added page limit. The callback hides the loading
            // dialog first for every code, so the spinner also closes on failure.
            FetchRangeTask task = new FetchRangeTask(neid, orderBy, limit, new FetchRangeTask.InfoCallback() {
                @Override
                public void onResult(int code, JSONObject result) {
                    hideLoading();
                    if (code == 200) {
                        List<FavoriteFile> directories = FavoriteFile.listFromJson(result.optJSONArray("content"));
                        boolean hasMore = result.optBoolean("has_more");
                        if (listener != null) {
                            listener.onLoaded(directories, hasMore);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure();
                        }
                    }
                }
            });
            // The dialog is shown before the task is executed, so it is already visible when the
            // callback's hideLoading runs.
            showLoading();
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Delete a file
     */
    public void deleteFile(FileEntity entity) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Only the single-file path checks canDelete. deleteFiles and deleteFiles2 go straight
            // to the confirm dialog, where the server decides.
            if (entity.canDelete()) {
                List<FileEntity> files = new ArrayList<FileEntity>();
                files.add(entity);
                showDeleteConfirmDialog(files);
            } else {
                Toast.makeText(activity, R.string.no_permission_delete, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Delete multiple files
     */
    public void deleteFiles(List<FileEntity> files) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            showDeleteConfirmDialog(files);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Delete multiple files (2)
     */
    public void deleteFiles2(List<FavoriteFile> files) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Each FavoriteFile is converted with FileEntity.fromFavorite so the shared confirm
            // dialog and delete request can handle collected entries.
            List<FileEntity> mFiles = new ArrayList<FileEntity>();
            for (FavoriteFile mFile : files) {
                mFiles.add(FileEntity.fromFavorite(mFile));
            }
            showDeleteConfirmDialog(mFiles);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show offline file delete dialog
     */
    public void showOfflineDeleteDialog(final FileEntity entity) {
        final ResDialog.Builder builder = new ResDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.info));
        builder.setMessage(String.format(activity.getString(R.string.delete_offline_file)));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes only the local copy at download position + pathType + path. The server
                // file is left alone, and the listener is told without checking File.delete's
                // result.
                File file = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path);
                file.delete();
                fileChangeListener.onOfflineFileDeleted(entity);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Share a file
     */
    public void shareFile(FileEntity entity) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Either share or link permission is enough to open ShareLinkActivity. The entity
            // travels as the "FileToShare" extra, and the result returns to the activity's
            // onActivityResult with request code 9.
            if (entity.canShare() || entity.canCreateLink()) {
                Intent intent = new Intent(activity, ShareLinkActivity.class);
                intent.putExtra("FileToShare", entity);
                activity.startActivityForResult(intent, 9);
            } else {
                Toast.makeText(activity, R.string.no_permission_share, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show the properties of a file with its latest version
     */
    public void previewPicture(FileEntity entity) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Logs the analytics event, then fetchLatestVersion loads the version list behind the
            // loading dialog and opens the file property dialog.
            com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_property), activity.getString(R.string.action_property_disklist_preview_picture), activity.getString(R.string.content_file));
            fetchLatestVersion(entity);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load folder details and show its properties
     */
    public void loadFileDetail(final FileEntity entity) {
        if (CommonUtils.getNetworkType(activity) == 3) {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
            return;
        }
        com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_property), activity.getString(R.string.action_property_disklist), activity.getString(R.string.content_file_or_directory));
        // The loading dialog is shown before the request and hidden first in the callback. A
        // non-200 reply just closes it, with no toast or property dialog.
        FetchInfoByFileTask detailTask = new FetchInfoByFileTask(entity, new FetchInfoByFileTask.InfoCallback() {
            @Override
            public void onResult(int code, JSONObject result) {
                hideLoading();
                if (code == 200) {
                    // Public-cloud logins return size as a byte count, which is formatted locally
                    // with StorageUtil.formatSize. Other logins return a ready display string,
                    // with "0 KB" when the field is absent.
                    if (AppPreferences.getInstance().isLoginPublicCloud()) {
                        long size = result.optLong("size");
                        entity.sizeText = StorageUtil.formatSize(size);
                    } else {
                        entity.sizeText = result.optString("size", "0 KB");
                    }

                    // Both counts default to 0 when the reply lacks file_num or dir_num.
                    entity.fileNum = result.optInt("file_num", 0);
                    entity.dirNum = result.optInt("dir_num", 0);
                    entity.prepare(); // the property dialog reads the alias fields (folderSize, fileCount, folderCount)
                    fileStore.showFolderProperty(entity);
                }
            }
        });
        showLoading();
        AsyncOperationEngine.execute(detailTask);
    }

    /**
     * Create folder on server
     */
    public void createFolderOnServer(final FileEntity parentFile, final String newFolderName, final boolean showProgress) {
        // showProgress decides the UI. When true, the loading dialog wraps the call and failures
        // toast the server message. When false, success still reaches fileChangeListener, but
        // failures pass silently.
        CreateFolderTask2 task = new CreateFolderTask2(
                parentFile,
                newFolderName,
                new CreateFolderTask2.CreateFolderCallback() {
            @Override
            public void onResult(final int code, final JSONObject response) {
                if (showProgress)
                    hideLoading();
                if (code == 200) {
                    //create folder success, make a call back to upper class.
                    FileEntity newFolder = FileEntity.fromJson(response);
                    // The 200 reply describes the new folder. It is parsed into a FileEntity and
                    // handed to fileChangeListener, which is called without a null check.
                    fileChangeListener.onCreateFolderSucceeded(newFolder);
                } else {
                    //make a error toast.
                    if (response != null) {
                        String errorCode = response.optString("code");
                        String message = response.optString("message");
                        if (showProgress)
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        // A "target name exists" code reopens the folder create dialog on the same
                        // parent so another name can be typed. This happens only when showProgress
                        // is true.
                        if (errorCode.equals("target name exists") && showProgress) {
                            showCreateDialog(parentFile, FOLDER_TYPE);
                        }
                    }
                }
            }
        });
        if (showProgress)
            showLoading();
        AsyncOperationEngine.execute(task);
    }


    /**
     * Show create dialog
     */
    public void showCreateDialog(final FileEntity entity, final String type) {
        View view = View.inflate(activity, R.layout.disk_create_folder_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.folder_name);
        // The title follows the type key. An unrecognized type gets resource id 0, and the OK
        // button then does nothing after validation.
        int titleResId;
        if (FOLDER_TYPE.equals(type)) {
            titleResId = R.string.create_new_folder;
        } else if (NOTE_TYPE.equals(type)) {
            titleResId = R.string.create_new_note;
        } else if (TXT_TYPE.equals(type)) {
            titleResId = R.string.create_new_txt;
        } else {
            titleResId = 0;
        }

        final ResDialog.Builder builder = new ResDialog.Builder(activity);
        builder.setTitle(titleResId);
        builder.setContentView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed name is trimmed before validation, so "  notes " is checked and used
                // as "notes".
                String folderName = editText.getText().toString().trim();
                // validateFileName has already shown its own error dialog by this point.
                // Auto-dismiss is switched off on the builder here.
                if (!validateFileName(entity.path, folderName, type)) {
                    builder.setAutoDismiss(false);
                } else {
                    // Folders are created on the server at once. Notes and text files first go
                    // through checkAndCreateFile, which tests the remote name and then creates the
                    // file locally.
                    if (FOLDER_TYPE.equals(type)) {
                        createFolderOnServer(entity, folderName, true);
                        com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_filelist), activity.getString(R.string.action_new_directory), activity.getString(R.string.content_directory));
                    } else if (NOTE_TYPE.equals(type)) {
                        checkAndCreateFile(entity, folderName, NOTE_TYPE);
                    } else if (TXT_TYPE.equals(type)) {
                        checkAndCreateFile(entity, folderName, TXT_TYPE);
                    }
                }
            }
        });
        ResDialog dialog = builder.create();
        // Forces the soft keyboard open so the name field can be typed into as soon as the dialog
        // appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Check if file exists and create file
     */
    public void checkAndCreateFile(final FileEntity entity, final String name, final String type) {
        FileEntity checkFile = new FileEntity();
        // Builds the remote path the new file would have, dropping a root "/" to avoid a double
        // slash. Parent "/" with name "a" and type txt gives "/a.txt"; parent "/docs" gives
        // "/docs/a.txt".
        checkFile.path = (entity.path.equals("/")? "" : entity.path) + "/" + name + "." + type;
        checkFile.pathType = entity.pathType;
        checkFile.from = entity.from;
        checkFile.prefixNeid = entity.prefixNeid;

        // A listing request for that path serves as an existence test. 200 means the name is taken
        // and the dialog reopens, 404 means the name is free and the file is created locally, and
        // any other code reopens the dialog with a failure toast.
        AsyncOperationEngine.execute(new FileListTask(checkFile, 0, 10, "", "", false, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int code, List<FileEntity> files) {
                if (code == 200) {
                    showCreateDialog(entity, type);
                    Toast.makeText(activity, R.string.file_exists, Toast.LENGTH_SHORT).show();
                } else if (code == 404) {
                    createLocalFile(entity, name, type);
                } else {
                    showCreateDialog(entity, type);
                    Toast.makeText(activity, R.string.create_new_file_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Create local file
     */
    private void createLocalFile(FileEntity entity, String name, String type) {
        // Uses the same root special case as checkAndCreateFile. Any leftover local file at
        // download position/pathType/path/name.type is deleted before the new one is made.
        String path = AppPreferences.getInstance().getDownloadPosition(AppContext.userId) + "/"
                + entity.pathType + (entity.path.equals("/")? "" : entity.path) + "/" + name + "." + type;

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        // Only NOTE_TYPE and TXT_TYPE produce a file; any other type leaves nothing behind.
        createFileByType(entity, name, type);
    }

    /**
     * Create a local file based on its type
     */
    private void createFileByType(FileEntity entity, String name, String type) {
        if (NOTE_TYPE.equals(type)) {
            createLocalNote(entity, name);
        } else if (TXT_TYPE.equals(type)) {
            createLocalTextFile(entity, name);
        }
    }

    /**
     * Create local text file
     */
    private void createLocalTextFile(FileEntity entity, String name) {
        // The parent folder tree under the download position is created first so createNewFile can
        // succeed for a folder that was never downloaded.
        File parentDir = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // This path joins pathType and path with no root special case, so a parent "/" gives
        // "//name.txt" after pathType. java.io.File collapses the repeated separator.
        File file = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path + "/" + name + ".txt");
        if (file.exists()) {
            file.delete();
        }

        try {
            // If createNewFile returns false or throws, the method returns without opening the
            // editor.
            if (!file.createNewFile()) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The editor receives a new FileEntity for the remote path: access 65535, parentPath set
        // to the parent's path, and from and prefixNeid copied from the parent. The parent entity
        // and a boolean extra set to true are added alongside.
        Intent intent = new Intent(activity, PreviewTXTActivity.class);
        FileEntity newFileEntity = new FileEntity();
        newFileEntity.path = entity.path + "/" + name + ".txt";
        newFileEntity.pathType = entity.pathType;
        newFileEntity.access = 65535;
        newFileEntity.parentPath = entity.path;
        newFileEntity.from = entity.from;
        newFileEntity.prefixNeid = entity.prefixNeid;
        intent.putExtra("openFile_FileEntity", newFileEntity);
        intent.putExtra("openFile_parentFile", entity);
        intent.putExtra("is_new_lenovo_box_txt", true);
        activity.startActivity(intent);
    }

    /**
     * Create local note file
     */
    private void createLocalNote(FileEntity entity, String name) {
        // The editor's stylesheets, script, images and editor.html are copied from assets into the
        // app files directory before PreviewNoteActivity is started.
        FileUtils.copyAssetToFilesDir(activity, "normalize.css");
        FileUtils.copyAssetToFilesDir(activity, "style.css");
        FileUtils.copyAssetToFilesDir(activity, "rich_editor.js");
        FileUtils.copyAssetToFilesDir(activity, "loading.gif");
        FileUtils.copyAssetToFilesDir(activity, "loading_image_failed.png");
        FileUtils.copyAssetToFilesDir(activity, "editor.html");

        File parentDir = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        File file = new File(AppPreferences.getInstance().getDownloadPosition(AppContext.userId), entity.pathType + entity.path + "/" + name + ".leboxnote");
        if (file.exists()) {
            file.delete();
        }

        try {
            if (!file.createNewFile()) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Mirrors the text-file flow: the new entity gets the ".leboxnote" path, access 65535, the
        // parent's path and source fields, and a boolean extra set to true for
        // PreviewNoteActivity.
        Intent intent = new Intent(activity, PreviewNoteActivity.class);
        FileEntity newFileEntity = new FileEntity();
        newFileEntity.path = entity.path + "/" + name + ".leboxnote";
        newFileEntity.pathType = entity.pathType;
        newFileEntity.access = 65535;
        newFileEntity.parentPath = entity.path;
        newFileEntity.from = entity.from;
        newFileEntity.prefixNeid = entity.prefixNeid;
        intent.putExtra("openFile_FileEntity", newFileEntity);
        intent.putExtra("openFile_parentFile", entity);
        intent.putExtra("is_new_lenovo_box_note", true);
        activity.startActivity(intent);
    }

    /**
     * Move files to destination folder
     */
    public void moveFiles(final List<FileEntity> files, final FileEntity destFolder, final boolean overWrite) {
        // The non-silent overload. showMoveErrorDialog's Continue button reuses it with overWrite
        // set to true.
        moveFiles(files, destFolder, overWrite, false);
    }

    /**
     * Move files to destination folder with silent mode
     */
    public void moveFiles(final List<FileEntity> files, final FileEntity destFolder, final boolean overWrite, final boolean silent) {
        // BatchQueryTask sends the move with the overWrite and silent flags. The loading dialog is
        // shown before execute and hidden at the top of the callback for every code.
        BatchQueryTask task = new BatchQueryTask(files, destFolder, overWrite, silent, new BatchQueryTask.BatchQueryCallback() {
            @Override
            public void onResult(int code, JSONObject response, String message) {
                hideLoading();
                if (code == 200) {
                    // A 200 reply may start a server job. With is_async true, task_id is polled
                    // through pollAsyncTask and the success handling waits until the job finishes;
                    // otherwise it runs at once.
                    boolean isAsync = response.optBoolean("is_async");
                    if (isAsync) {
                        String taskId = response.optString("task_id");
                        pollAsyncTask("move", taskId, new CompletionListener() {
                            @Override
                            public void onComplete() {
                                Toast.makeText(activity, R.string.move_success, Toast.LENGTH_SHORT).show();
                                fileChangeListener.onMoveFilesSucceeded(files);
                                // After a move, each file's local records at the old location are
                                // removed: the entity's own record, its valid EditFileInfo, and
                                // any FavoriteFile entry found by path, pathType and neid.
                                for (FileEntity file : files) {
                                    file.delete();
                                    EditFileInfo editInfo = EditFileInfo.findByPath(file.path, file.pathType, file.neid);
                                    if (editInfo != null && editInfo.isValid()) {
                                        editInfo.delete();
                                    }
                                    FavoriteFile directory = FavoriteFile.findByPath(file.path, file.pathType, file.neid);
                                    if (directory != null) {
                                        directory.delete();
                                    }
                                }
                            }
                        });
                    } else {
                        Toast.makeText(activity, R.string.move_success, Toast.LENGTH_SHORT).show();
                        fileChangeListener.onMoveFilesSucceeded(files);
                        for (FileEntity file : files) {
                            file.delete();
                            EditFileInfo editInfo = EditFileInfo.findByPath(file.path, file.pathType, file.neid);
                            if (editInfo != null && editInfo.isValid()) {
                                editInfo.delete();
                            }
                            FavoriteFile directory = FavoriteFile.findByPath(file.path, file.pathType, file.neid);
                            if (directory != null) {
                                directory.delete();
                            }
                        }
                    }
                } else if (code == 412) {
                    // 412 offers to continue with overWrite true, while 409 offers to repeat with
                    // silent true and the same overWrite. Any other code toasts the server message
                    // when it is non-empty.
                    showMoveErrorDialog(files, destFolder, message);
                } else if (code == 409) {
                    showConflictDialog(files, destFolder, overWrite, message);
                } else {
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Called after every reply, including failures and async starts. For an async job
                // it therefore fires before onMoveFilesSucceeded.
                fileChangeListener.onMoveFilesFinished();
            }
        });
        showLoading();
        AsyncOperationEngine.execute(task);
    }

    /**
     * Copy files to destination folder
     */
    public void copyFiles(final List<FileEntity> files, final FileEntity destFolder, final boolean silent, boolean isCopying) {
        // silent hides the copy UI (loading dialog and success toasts) but still reports to
        // fileChangeListener. isCopying is passed to BatchOperationTask, and
        // showCopyConflictDialog retries with it set to true.
        BatchOperationTask task =
            new BatchOperationTask(files, destFolder, isCopying,
                new BatchOperationTask.BatchOperationCallback() {
                    @Override
                    public void onResult(int code, JSONObject response, String message) {
                        if (!silent) hideLoading();
                        if (code == 200) {
                            boolean isAsync = response.optBoolean("is_async");
                            if (isAsync) {
                                String taskId = response.optString("task_id");
                                pollAsyncTask("copy", taskId, new CompletionListener() {
                                    @Override
                                    public void onComplete() {
                                        if (!silent)
                                            Toast.makeText(activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
                                        fileChangeListener.onCopyFilesSucceeded();
                                    }
                                });
                            } else {
                                if (!silent)
                                    Toast.makeText(activity, R.string.copy_success, Toast.LENGTH_SHORT).show();
                                fileChangeListener.onCopyFilesSucceeded();
                            }
                        } else if (code == 409) {
                            // Only 409 has a retry path for copies; there is no 412 branch as in
                            // moveFiles.
                            showCopyConflictDialog(files, destFolder, message);
                        } else {
                            if (!TextUtils.isEmpty(message)) {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // As with moves, this fires after every reply, so for an async copy it
                        // comes before onCopyFilesSucceeded.
                        fileChangeListener.onCopyFilesFinished();
                    }
                });
        if (!silent) showLoading();
        AsyncOperationEngine.execute(task);
    }

    /**
     * Copy files to destination folder (without silent mode)
     */
    public void copyFiles(final List<FileEntity> files, final FileEntity destFolder) {
        // Plain copy: loading dialog and toasts shown, isCopying false.
        copyFiles(files, destFolder, false, false);
    }

    /**
     * Show move error dialog
     */
    private void showMoveErrorDialog(final List<FileEntity> files, final FileEntity destFolder, String message) {
        final ResDialog.Builder builder = new ResDialog.Builder(activity);
        builder.setTitle(R.string.info);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continue repeats the move for the same files and destination through the
                // non-silent overload with overWrite true.
                moveFiles(files, destFolder, true);
            }
        });
        builder.setNegativeButton(R.string.cancel , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }

    /**
     * Show conflict dialog for move operation
     */
    private void showConflictDialog(final List<FileEntity> files, final FileEntity destFolder, final boolean overWrite, String message) {
        DialogUtils.showDialogWithText(activity, true, R.string.ok, R.string.cancel, R.string.info, message, R.color.dialog_blue_pressed, new DialogUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Confirm repeats the move with silent set to true and the original overWrite
                // value.
                moveFiles(files, destFolder, overWrite, true);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Show conflict dialog for copy operation
     */
    private void showCopyConflictDialog(final List<FileEntity> files, final FileEntity destFolder, String message) {
        DialogUtils.showDialogWithText(activity, true, R.string.ok, R.string.cancel, R.string.info, message, R.color.dialog_blue_pressed, new DialogUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Confirm retries the copy non-silently with isCopying set to true.
                copyFiles(files, destFolder, false, true);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Show delete confirm dialog
     */
    private void showDeleteConfirmDialog(final List<FileEntity> files) {
        final ResDialog.Builder builder = new com.zalsatec.view.dialog.ResDialog.Builder(activity);
        // Only the first file's pathType picks the message, so the list must hold at least one
        // entry. A share_out first file gets the warning text; otherwise the count fills
        // file_delete_or_not, e.g. 3 for three files.
        FileEntity firstFile = files.get(0);
        builder.setTitle(activity.getString(R.string.info));
        if (firstFile.pathType.equals("share_out")){
            builder.setMessage(R.string.delete_may_effect_others);
        } else
            builder.setMessage(String.format(activity.getString(R.string.file_delete_or_not), files.size()));
        builder.setPositiveButton(R.string.delete, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog,
                                int which) {
                // Confirm sends the first request with false. Only the 412 retry dialog sends
                // true.
                deleteFilesRequest(false, files);
                com.zalsatec.util.LogUploader.reportEvent(activity.getString(R.string.category_filelist), activity.getString(R.string.action_delect_picture), activity.getString(R.string.content_file));
            }
        });
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();

    }

    /**
     * Delete files request
     */
    private void deleteFilesRequest(final boolean bool, final List<FileEntity> files) {
        // The boolean is passed to RefreshFilesTask. The 412 branch sends the same files again
        // with true once the user agrees.
        RefreshFilesTask task = new RefreshFilesTask(files,
                bool, new RefreshFilesTask.RefreshFilesCallback() {
            @Override
            public void onResult(int responseCode, JSONObject response, List<FileEntity> fileItems) {
                hideLoading();

                if (responseCode == 200) {
                    // As with moves, is_async decides whether the success toast, the listener call
                    // and the local clean-up wait for pollAsyncTask or run now.
                    boolean isAsync = response.optBoolean("is_async");
                    if (isAsync) {
                        String taskId = response.optString("task_id");
                        pollAsyncTask("delete", taskId, new CompletionListener() {
                            @Override
                            public void onComplete() {
                                AppContext.getInstance().showToast(R.string.delete_success, Toast.LENGTH_SHORT);
                                if (fileChangeListener != null) {
                                    fileChangeListener.onFileDeleted(files);
                                }
                                // Only files whose type is NOTE_TYPE also lose their local copy at
                                // download position/pathType/path. Other types keep their local
                                // files after a server delete.
                                for (FileEntity file : files) {
                                    if (NOTE_TYPE.equals(FileTypeUtils.getFileType(file.path))) {
                                        String pastVersionPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId)
                                                + "/" + file.pathType + file.path;
                                        File localFile = new File(pastVersionPath);
                                        if (localFile.exists()) {
                                            localFile.delete();
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        AppContext.getInstance().showToast(R.string.delete_success, Toast.LENGTH_SHORT);
                        if (fileChangeListener != null) {
                            fileChangeListener.onFileDeleted(files);
                        }
                        for (FileEntity file : files) {
                            if (NOTE_TYPE.equals(FileTypeUtils.getFileType(file.path))) {
                                String pastVersionPath = AppPreferences.getInstance().getDownloadPosition(AppContext.userId)
                                        + "/" + file.pathType + file.path;
                                File localFile = new File(pastVersionPath);
                                if (localFile.exists()) {
                                    localFile.delete();
                                }
                            }
                        }
                    }
                } else if (responseCode == 412) {
                    // 412 shows the server message with Continue and Cancel; Continue goes through
                    // showDeleteRetryDialog.
                    String message = response.optString("message");
                    showDeleteRetryDialog(files, message);
                } else {
                    // Other failures show a non-empty server message in an error dialog rather
                    // than the toast moves and copies use.
                    String message = response.optString("message");
                    if (!TextUtils.isEmpty(message)) {
                        CommonUtils.showErrorDialog(activity, activity.getString(R.string.error), message);
                    }
                }
            }

            // Declared inside the callback so it can call deleteFilesRequest again with the same
            // file list.
            private void showDeleteRetryDialog(final List<FileEntity> files, String message) {
                final ResDialog.Builder builder = new com.zalsatec.view.dialog.ResDialog.Builder(activity);
                builder.setTitle(R.string.info);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.btn_continue,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFilesRequest(true, files);
                    }
                });
                builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();

            }
        });

        showLoading();
        AsyncOperationEngine.execute(task);
    }

    /**
     * Fetch the latest version of a file and show its properties
     */
    private void fetchLatestVersion(final FileEntity entity) {
        FetchFileTask task = new FetchFileTask(entity, new FetchFileTask.InfoCallback() {
            @Override
            public void onResult(int code, JSONObject response) {
                hideLoading();
                // When the reply is not 200, is null or lacks result, the property dialog is still
                // shown with the entity's current version.
                if (code == 200 && response != null && response.has("result")) {
                    try {
                        // result holds a JSON array encoded as a string. Its last element's
                        // version string has its first character dropped, so "a7" becomes "7", and
                        // that value is stored on the entity before the dialog opens.
                        JSONArray result = new JSONArray(response.optString("result"));
                        JSONObject object = result.getJSONObject(result.length() - 1);
                        if (object != null) {
                            entity.version = object.optString("version").substring(1);
                        }
                        fileStore.showFileProperty(entity);
                    } catch (JSONException e) {
                        // A malformed array shows server_error instead of the property dialog.
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    fileStore.showFileProperty(entity);
                }
            }
        });
        showLoading();
        AsyncOperationEngine.execute(task);
    }

    /**
     * Validate file name
     */
    public boolean validateFileName(String path, String name, String type) {
        // Checks run in order and stop at the first failure, each with its own error dialog: empty
        // name (worded for a folder or a file), "." or "..", a forbidden character, then total
        // path length.
        if (StringUtils.isEmpty(name)) {
            if (FOLDER_TYPE.equals(type)) {
                CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_dir_null));
            } else {
                CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_null));
            }
            return false;
        }

        if (name.equals(".") || name.equals("..")) {
            CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_dir_is_point));
            return false;
        }

        char[] toCharArray = name.toCharArray();
        // Holds both the ASCII and full-width forms of < > ? " / : \ * |, so a full-width colon is
        // rejected just like ':'.
        String forbid = "＜＞？＂／：＼＊｜/\\:*?\"<>|";

        for (char oneChar : toCharArray) {
            if (forbid.contains(oneChar + "")) {
                CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.edit_file_dir_error));
                return false;
            }
        }

        // For parent "/docs" and a 246-character txt name, the length is 5 + 1 + 246 + 4 = 256,
        // which is over 255 and rejected. An unknown type leaves the path empty, so this check
        // always passes for it.
        String totalFilePath = "";
        if (FOLDER_TYPE.equals(type)) {
            totalFilePath = path + "/" + name;
        } else if (NOTE_TYPE.equals(type)) {
            totalFilePath = path + "/" + name + ".leboxnote";
        } else if (TXT_TYPE.equals(type)) {
            totalFilePath = path + "/" + name + ".txt";
        }

        if (totalFilePath.length() > 255) {
            CommonUtils.showErrorDialog(activity, activity.getString(R.string.info), activity.getString(R.string.transport_error_path_toolong));
            return false;
        }
        return true;
    }

    /**
     * Called once from the constructor. The loading dialog can be cancelled with Back but not by
     * touching outside it; the progress dialog cannot be cancelled at all, so only hideProgress
     * closes it.
     */
    private void initDialogs() {
        loadingDialog = new Dialog(activity, R.style.noback_dialog);
        loadingDialog.setContentView(R.layout.loading_dialog_content_view);
        loadingDialog.setOwnerActivity(activity);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { }
        });

        // The title, bar and percentage views are kept in fields so pollAsyncTask can update them
        // on each poll without looking them up again.
        View view = View.inflate(activity, R.layout.loading_dialog_progress_view, null);
        titleText = (TextView) view.findViewById(R.id.tv_operation_title);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading_progress);
        progressText = (TextView) view.findViewById(R.id.tv_progress);

        progressDialog = new Dialog(activity, R.style.noback_dialog);
        progressDialog.setContentView(view);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) { }
        });
    }

    /**
     * Show loading dialog
     */
    public void showLoading() {
        // The isShowing guard stops repeated calls from stacking. There is no counter, though, so
        // the first hideLoading closes the dialog for every request still running.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Hide loading dialog
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                // Any exception thrown by dismiss is swallowed.
                loadingDialog.dismiss();
            } catch (Exception ex) { }
        }
    }


    /**
     * Show progress dialog
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Hide progress dialog
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                // The bar is reset to 0 so the next polling session starts from an empty bar.
                progressBar.setProgress(0);

            } catch (Exception ex) { }
        }
    }

    /**
     * Delete file asynchronously
     */
    public static void deleteFileAsync(final File file) {
        // Runs deleteRecursively on a new thread and returns at once; the caller gets no
        // completion signal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteRecursively(file);
            }
        }).start();
    }

    /**
     * Delete file or directory recursively
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                // Children are deleted depth-first before the directory itself, since File.delete
                // only removes an empty directory.
                for (File childFile : file.listFiles()) {
                    deleteRecursively(childFile);
                }
                file.delete();
            }
        }
    }

    /**
     * Interface for status json listener
     */
    public interface StatusJsonListener {
        /**
         * Receives the raw code along with the reply. Used by the String overload of loadEntryInfo
         * and by loadDetailByKey.
         */
        void onResult(int code, JSONObject response);
    }

    /**
     * Load sorted file list
     */
    public void loadSortedFileList(final boolean showProgress, final StatusObjectListener listener) {
        // Requests one page with the fixed arguments 500, 0 and "desc". The listener is called
        // only on 200, so failures only close the loading dialog when showProgress is true.
        FetchPageTask task = new FetchPageTask(500, 0, "desc",
                new FetchPageTask.InfoCallback() {
            @Override
            public void onResult(int code, JSONObject response) {
                if (showProgress)
                    hideLoading();
                if (code == 200){
                    listener.onResult(code, response);
                }
            }
        });
        if (showProgress)
            showLoading();
        AsyncOperationEngine.execute(task);
    }

    /**
     * Send a request for the given id, ignoring the result
     */
    public void requestStatusById(int id){
        // The callback is empty and there is no network check, so the reply and any failure are
        // dropped.
        AsyncOperationEngine.execute(new IdLookupTask(id, new IdLookupTask.IdLookupCallback() {
            @Override
            public void onResult(int code, JSONObject response) {
            }
        }));
    }

    /**
     * Listener for status object
     */
    public interface StatusObjectListener {
        /**
         * Used by loadSortedFileList, which calls it only on 200, so the code received there is
         * always 200.
         */
        void onResult(int code, JSONObject response);
    }

    /**
     * Set current version
     */
    public void setCurrentVersion(final FileEntity entity, final String fileVersion, final int position, String userName, final RestoreListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Requires canRestore. KeyedTask gets the version string, position and user name, and
            // the optional listener runs only on 200, after the success toast.
            if (entity.canRestore()) {
                AsyncOperationEngine.execute(new KeyedTask(fileVersion, position, userName,
                        new KeyedTask.KeyedCallback() {
                    @Override
                    public void onResult(int restoreCode, JSONObject restoreResponse) {
                        if (restoreCode == 200) { // 恢复成功
                            showToast(appContext.getResources().getString(R.string.setcurrent_success));
                            if (listener != null) {
                                listener.onComplete();
                            }
                        } else {
                            showToast(appContext.getResources().getString(R.string.request_faile));
                        }
                    }
                }));
            } else {
                Toast.makeText(activity, R.string.no_permission_restore, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listener for restore operation
     */
    public interface RestoreListener {
        /**
         * Called when restore is complete.
         */
        void onComplete();
    }

    /**
     * Directory page listener
     */
    public interface DirectoryPageListener {
        /**
         * Used by listDirectory and listDirectoryPage, both of which accept a null listener.
         */
        void onLoaded(List<FavoriteFile> directories, boolean hasMore);
        void onFailure();
    }

    /**
     * Simple completion listener
     */
    public interface SimpleCompletionListener {
        /**
         * Used by cancelCollectByIds, cancelCollect and cancelCollect2; called only on 200 and may
         * be null.
         */
        void onComplete();
    }

    /**
     * Cancel file link share
     */
    public void cancelLink(final List<FileEntity> files, final FileSelectionListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // On 200 the same file list is passed back through onFilesSelected. Otherwise the
            // server message is toasted, or the generic failure string when the message is empty.
            AsyncOperationEngine.execute(new FileListBatchTask(files, new FileListBatchTask.FileListBatchCallback() {
                @Override
                public void onResult(int code, JSONObject response) {
                    if (code == 200) {
                        Toast.makeText(activity, R.string.toast_cancel_link_succeed, Toast.LENGTH_SHORT).show();
                        listener.onFilesSelected(files);
                    } else {
                        String message = response.optString("message");
                        if (! StringUtils.isEmpty(message)) {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.toast_cancel_link_faild, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load the authorization list of a file
     */
    public void getImPowerList(final String path, final int type, final ImPowerResultListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            GetPermissionTask task = new GetPermissionTask(
                path, type, new GetPermissionTask.Callback() {
                    @Override
                    public void onResult(int code, JSONObject data) {
                        // Only 200 reaches the listener, with result parsed into ImPowerInfo
                        // objects; other codes are ignored.
                        if (code == 200) {
                            ArrayList<ImPowerInfo> list = ImPowerInfo.listFromJson(data.optJSONArray("result"));
                            listener.onLoaded(list);
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Add authorization
     */
    public void addAuth(final String targetId, final int path, final List<ImPowerInfo> infos, final OptionalMarker listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            ImPowerListTask task = new ImPowerListTask(
                targetId, path, infos, new ImPowerListTask.Callback() {
                    @Override
                    public void onResult(int code, JSONObject data) {
                        // Outcome is shown only as a toast: the success string on 200, the server
                        // message otherwise.
                        if (code == 200) {
                            Toast.makeText(activity, R.string.add_auth_success, Toast.LENGTH_SHORT).show();
                        } else {
                            showToast(data.optString("message"));
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel file share
     */
    public void cancelFileShare(final int fileId, final SimpleActionListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            GetPowerTask task = new GetPowerTask(
                fileId, new GetPowerTask.Callback() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        // The listener runs before the success toast; failures toast the server
                        // message.
                        if (code == 200) {
                            listener.onComplete();
                            Toast.makeText(activity, R.string.file_share_flower_cancel_success, Toast.LENGTH_SHORT).show();
                        } else {
                            showToast(json.optString("message"));
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load up to five matching users or groups
     */
    public void loadImPowerList(final String imTeamout, final String path, final ImPowerListListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            GetRoleTask task = new GetRoleTask(
                imTeamout, path, new GetRoleTask.Callback() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        if (code == 200) {
                            ArrayList<ImPowerInfo> infoArrayList = new ArrayList<ImPowerInfo>();
                            JSONArray resultArray = json.optJSONArray("content");
                            JSONObject tempResult = null;
                            // Keeps at most five entries: the loop stops at the end of content or
                            // when m reaches 5, so a reply with 8 entries yields indexes 0 to 4.
                            for (int m = 0; m < resultArray.length() && m != 5; m++) {
                                tempResult = resultArray.optJSONObject(m);
                                ImPowerInfo info = new ImPowerInfo();
                                info.agentId = tempResult.optInt("Id");
                                info.agentType = tempResult.optString("agent_type");
                                // User entries take their display name from user_name; any other
                                // agent type uses name.
                                if ("user".equals(info.agentType)) {
                                    info.agentName = tempResult.optString("user_name");
                                } else {
                                    info.agentName = tempResult.optString("name");
                                }
                                info.email = tempResult.optString("email");
                                infoArrayList.add(info);
                            }
                            listener.onLoaded(infoArrayList);
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load notice list
     */
    public void loadEntryInfo(final int fileId, final int size, final FileListListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            QueryByIdTask task = new QueryByIdTask(
                fileId, size, new QueryByIdTask.IdCallback() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        // Unlike most loaders here, this one reports failure to the listener, both
                        // for non-200 replies and when the network check fails.
                        if (code == 200) {
                            ArrayList<NoticeItem> result = NoticeItem.fromJson(json.optJSONArray("result"));
                            listener.onLoaded(result);
                        } else {
                            listener.onFailure();
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            // onFailure runs before the toast, so the caller can reset its state even with no
            // request sent.
            listener.onFailure();
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load file info
     */
    public void loadFileInfo(final String path, final String sharedUserName, final FileInfoListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            UserLookupTask task = new UserLookupTask(
                sharedUserName, new UserLookupTask.UserCallback() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        if (code == 200) {
                            // path only picks the branch. If it contains "notice", the raw reply
                            // goes to onResult. Otherwise the reply's from, isFolder, neid, path,
                            // path_type and prefix_neid describe a file, which ListEntriesTask
                            // then fetches.
                            if (path.contains("notice")) {
                                listener.onResult(json);
                            } else {
                                FileEntity entity = new FileEntity();
                                entity.from = json.optString("from");
                                entity.isFolder = json.optBoolean("isFolder");
                                entity.neid = json.optInt("neid");
                                entity.path = json.optString("path");
                                entity.pathType = json.optString("path_type");
                                entity.prefixNeid = json.optString("prefix_neid");
                                AsyncOperationEngine.execute(new ListEntriesTask(entity,
                                        new ListEntriesTask.ListCallback() {
                                    @Override
                                    public void onResult(int code, JSONObject json) {
                                        if (code == 200) {
                                            // The fetched entity gets initLocalInfo and is saved
                                            // locally before onFileLoaded receives it; non-200
                                            // replies skip the listener.
                                            FileEntity child = FileEntity.fromJson(json);
                                            child.initLocalInfo();
                                            child.save();
                                            listener.onFileLoaded(child);
                                        }
                                    }
                                }));
                            }
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Open a message's target (the message screens): loadFileInfo with the message's category and url
     */
    public void openMessage(String category, String url, final MessageOpenCallback callback) {
        // category becomes loadFileInfo's path and url its shared user name, so a category
        // containing "notice" leads to onNoticeDetail and any other to onOpenFolder.
        loadFileInfo(category, url, new FileInfoListener() {
            @Override
            public void onResult(JSONObject json) {
                callback.onNoticeDetail(json);
            }

            @Override
            public void onFileLoaded(FileEntity fileEntity) {
                callback.onOpenFolder(fileEntity);
            }
        });
    }

    /**
     * Run the user info request with the given callback
     */
    public void loadUserInfo(UserInfoTask.UserInfoCallback callback) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // The callback is handed to UserInfoTask unchanged, with no loading dialog.
            AsyncOperationEngine.execute(new UserInfoTask(callback));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Poll a server-side task every three seconds, showing its progress, until it finishes
     */
    public void pollAsyncTask(final String type, final String taskId, final CompletionListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Each call asks ShareDetailTask for the job state once. While is_finish is false it
            // shows the progress dialog, updates title and progress, and schedules the next call.
            AsyncOperationEngine.execute(new ShareDetailTask(taskId, new ShareDetailTask.ShareDetailCallback() {
                @Override
                public void onResult(int code, JSONObject response) {
                    if (code == 200) {
                        if (!response.optBoolean("is_finish")) {
                            showProgress();
                            int progress = response.optInt("progress");
                            // Move and copy share one title and delete has its own. Any other type
                            // keeps whatever title the view last showed.
                            if (!type.equals("move") && !type.equals("copy")) {
                                if (type.equals("delete")) {
                                    titleText.setText(R.string.async_query_delete);
                                }
                            } else {
                                titleText.setText(R.string.async_query_move_copy);
                            }
                            // progress is read as an int percentage, so 42 sets the bar to 42 and
                            // the label to "42%".
                            progressBar.setProgress(progress);
                            progressText.setText(progress + "%");
                            // Waits three seconds before issuing the next progress request,
                            // then recurses; each poll is a new task, so the chain only ends
                            // when the server reports is_finish, returns a non-200 code, or
                            // the network check fails.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollAsyncTask(type, taskId, listener);
                                }
                            }, 3000L);
                        } else {
                            // On finish the bar is set to 100 and the label to "100%",
                            // hideProgress then resets and closes the dialog, and the listener
                            // runs last.
                            progressBar.setProgress(100);
                            progressText.setText("100%");
                            hideProgress();
                            listener.onComplete();
                        }
                    } else {
                        // A non-200 reply ends polling with an error toast. The listener is not
                        // called, so the caller's success handling never runs.
                        hideProgress();
                        Toast.makeText(activity, R.string.async_query_error, Toast.LENGTH_LONG).show();
                    }
                }
            }));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load details by id
     */
    public void loadDetailById(int id, final DataJsonListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            GetInfoTask task = new GetInfoTask(id, new GetInfoTask.Callback() {
                @Override
                public void onResult(int code, JSONObject response) {
                    // The listener gets the reply for every code, so it has to handle error
                    // replies itself.
                    hideLoading();
                    listener.onResult(response);
                }
            });
            showLoading();
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load a page of details
     */
    public void loadDetailPage(int id, int offset, int limit, final ResponseJsonListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            GetListTask task = new GetListTask(id, offset, limit, new GetListTask.Callback() {
                @Override
                public void onResult(int code, JSONObject response) {
                    // As in loadDetailById, the reply is passed on unfiltered after the loading
                    // dialog closes, and the code is not forwarded.
                    hideLoading();
                    listener.onResult(response);
                }
            });
            showLoading();
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes a share link by its code (the link history screen's delete)
     */
    public void loadEntryInfo(String code, final StatusJsonListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            AsyncOperationEngine.execute(new GetUserTask(code, new GetUserTask.Callback() {
                @Override
                public void onResult(int code, JSONObject response) {
                    // Passes code and reply straight through, with no loading dialog and no toast.
                    listener.onResult(code, response);
                }
            }));
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load details by key
     */
    public void loadDetailByKey(String key, final StatusJsonListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            GetDetailTask task = new GetDetailTask(key, new GetDetailTask.Callback() {
                @Override
                public void onResult(int code, JSONObject response) {
                    // Code and reply both reach the listener after the loading dialog closes,
                    // whatever the code.
                    hideLoading();
                    listener.onResult(code, response);
                }
            });
            showLoading();
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load file by ID
     */
    public void loadFileById(final int id, final FileEntityListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            // Only neid is set on the query entity. On 200 the reply is parsed, given local info,
            // saved and returned; other codes never reach the listener.
            FileEntity entity = new FileEntity();
            entity.neid = id;
            AsyncOperationEngine.execute(new ListEntriesTask(entity,
                    new ListEntriesTask.ListCallback() {
                @Override
                public void onResult(int code, JSONObject json) {
                    if (code == 200) {
                        FileEntity fileEntity = FileEntity.fromJson(json);
                        fileEntity.initLocalInfo();
                        fileEntity.save();
                        listener.onResult(fileEntity);
                    }
                }
            }));
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load a file by ID for the message page's share link: loadFileById
     */
    public void getFileInfo(int id, final FileInfoCallback callback) {
        loadFileById(id, new FileEntityListener() {
            @Override
            public void onResult(FileEntity fileEntity) {
                callback.onFileInfo(fileEntity);
            }
        });
    }

    /**
     * Load JSON data
     */
    public void loadJsonData(final JsonObjectListener listener) {
        if (CommonUtils.getNetworkType(activity) != 3) {
            RootInfoTask task = new RootInfoTask(
                new RootInfoTask.RootInfoCallback() {
                    @Override
                    public void onResult(int code, JSONObject json) {
                        // Only 200 reaches the listener. Failures toast the server message when it
                        // is non-empty.
                        if (code == 200) {
                            listener.onResult(json);
                        } else {
                            String message = json.optString("message");
                            if (! StringUtils.isEmpty(message)) {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            );
            AsyncOperationEngine.execute(task);
        } else {
            Toast.makeText(activity, R.string.error_net, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static and bound to the application context, so callbacks can use it without the activity.
     * Used for collect, restore and authorization results.
     */
    public static void showToast(String message) {
        Toast.makeText(AppContext.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    // Listener interfaces
    public interface FileSelectionListener {
        void onFilesSelected(List<FileEntity> files);
    }

    public interface ResponseJsonListener {
        void onResult(JSONObject json);
    }

    public interface ImPowerListListener {
        void onLoaded(ArrayList<ImPowerInfo> infoList);
    }

    public interface ImPowerResultListener {
        void onLoaded(ArrayList<ImPowerInfo> result);
    }

    /**
     * Declares no methods; addAuth takes it only as a parameter.
     */
    public interface OptionalMarker { }

    public interface SimpleActionListener {
        void onComplete();
    }

    public interface DataJsonListener {
        void onResult(JSONObject json);
    }

    /**
     * On success loadFileInfo calls exactly one of these, chosen by whether the path contains
     * "notice".
     */
    public interface FileInfoListener {
        void onResult(JSONObject json);
        void onFileLoaded(FileEntity fileEntity);
    }

    public interface FileEntityListener {
        void onResult(FileEntity fileEntity);
    }

    public interface MessageOpenCallback {
        void onNoticeDetail(JSONObject json);
        void onOpenFolder(FileEntity fileEntity);
    }

    /** Asks the server how many messages are unread ("num" in the reply). */
    public void queryCount(CurrentUserTask.CurrentCallback callback) {
        // Unlike most requests here, it runs without a network check or loading dialog.
        AsyncOperationEngine.execute(new CurrentUserTask(callback));
    }

    public interface FileInfoCallback {
        void onFileInfo(FileEntity fileEntity);
    }

    public interface FileListListener {
        void onLoaded(List<NoticeItem> results);
        void onFailure();
    }

    public interface JsonObjectListener {
        void onResult(JSONObject json);
    }

    public interface FileCollectListener {
        void onCollected(FileEntity entity);
    }

    /**
     * pollAsyncTask calls it only when the server reports the job finished; on error replies it is
     * never called.
     */
    public interface CompletionListener {
        void onComplete();
    }
}
