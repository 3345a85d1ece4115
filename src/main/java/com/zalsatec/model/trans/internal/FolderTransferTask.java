/*
 * Downloads a remote folder by listing its entries and starting one task per entry through
 * service.startTask, passing this folder along. runTransfer calls initTask, which calls
 * fetchFileSize (skipped for link folders), which calls fetchFileList. fetchFileList pages with
 * loadedCount and re-calls itself until all entries are collected, then hands off to
 * createSubTasks or createLinkTasks. Byte counts from progress and failures are added to
 * taskInfo.position under a lock on the folder. A nested folder relays each event to its
 * parentTask instead of notifying, so only the top-level folder talks to its listener. The folder
 * finishes only once every started subtask has state 16.
 */
package com.zalsatec.model.trans.internal;

import android.util.Log;

import com.zalsatec.AppContext;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FetchInfoByFileTask;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.network.request.MetadataTask;
import com.zalsatec.util.FileUtils;
import com.zalsatec.util.helper.AppPreferences;
import com.zalsatec.util.helper.CommonUtils;
import com.zalsatec.util.helper.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 文件夹下载任务
 */
public class FolderTransferTask extends ChildTransferTask {

    /**
     * 起始偏移量
     */
    private int loadedCount = 0;

    /**
     * Total entry count reported by the latest listing page; listing continues while loadedCount
     * is below it.
     */
    private int totalCount = 0;

    /**
     * Entries requested per listing page, sent with loadedCount as the offset.
     */
    private static int PAGE_SIZE = 200;

    /**
     * Entries gathered across all pages, without each page's leading info entry; read once when
     * child tasks are created.
     */
    private ArrayList<FileEntity> fileList;

    /**
     * Tasks started for the entries; onFinish scans them, and pause and cancel2 fan out to them.
     * It stays null until initTask runs.
     */
    private ArrayList<TransferTask> subTasks;

    /**
     * The parent is attached before onWait, so a nested folder sends no waiting notice and only a
     * top-level folder does.
     */
    public FolderTransferTask(TransmissionService service, TaskInfo taskInfo, TransferCallback listener, FolderTransferTask parent) {
        super(service, taskInfo, listener);
        setParent(parent);
        onWait(taskInfo);
    }

    public FolderTransferTask(TransmissionService service, TaskInfo taskInfo, TransferCallback listener) {
        this(service, taskInfo, listener, null);
    }

    @Override
    protected void onWait(TaskInfo info) {
        if (!hasParent) {
            Log.e("progress", "onWait:" + taskInfo.id + " from:" + info.id);
            notifyWaiting();
        }
    }

    @Override
    protected void onStart(TaskInfo info) {
        if (!hasParent) {
            Log.e("progress", "onStart:" + taskInfo.id + " from:" + info.id);
            notifyStarted();
        }

    }

    /**
     * Adds a child's byte delta to this folder's position, then either passes the same delta to
     * the parent or, at the top level, notifies progress. The delta is added at every level, so
     * with two nested folders a 4096-byte step raises both positions by 4096.
     */
    @Override
    protected void onProgress(TaskInfo info, long done) {
        // The lock keeps the read-add-write of position from interleaving when several callers
        // report at once.
        synchronized (FolderTransferTask.this) {
            taskInfo.position += done;
            if (hasParent) {
                parentTask.onProgress(taskInfo, done);
                return;
            }
            notifyProgress();
        }
    }

    /**
     * A failed child reports its uncounted bytes as done, so failure still moves position toward
     * length. A nested folder forwards the original child's info rather than its own. At the top
     * level, reaching length counts as finished, not failed. For example, length 1000 and position
     * 700 plus a failure carrying 300 gives 1000 and calls notifyFinished.
     */
    @Override
    protected void onFail(TaskInfo info, long done) {
        synchronized (FolderTransferTask.this) {
            Log.e("progress", "onFail:" + taskInfo.id + "from task:" + info.id);
            taskInfo.position += done;
            if (hasParent) {
                parentTask.onFail(info, done);
                return;
            }

            if (taskInfo.position >= taskInfo.length) {
                Log.e("progress", "onFinish by onFail:" + taskInfo.id);
                taskInfo.completedTime = CommonUtils.formatDate(
                        String.valueOf(System.currentTimeMillis() / 1000), "");
                notifyFinished();
            } else {
                Log.e("progress", "onProgress by onFail:" + taskInfo.id);
                notifyProgress();
            }
        }
    }

    /**
     * Returns early while any subtask's state is not 16. When all of them are, or the list is
     * empty (as after an empty listing), it marks this folder state 16, stamps completedTime, and
     * then either notifies or calls the parent's onFinish.
     */
    @Override
    protected void onFinish(TaskInfo info) {
        for (TransferTask tt : subTasks) {
            if (tt.taskInfo.state != 16) {
                return;
            }
        }

        taskInfo.state = 16;
        taskInfo.completedTime = CommonUtils.formatDate(String.valueOf(System.currentTimeMillis() / 1000), "");
        if (!hasParent) {
            Log.e("progress", "onFinish:" + taskInfo.id);
            notifyFinished();
        } else {
            parentTask.onFinish(taskInfo);
        }
    }


    /**
     * This only starts the asynchronous listing chain and returns false, so onPostExecute never
     * calls notifyFinished for a folder; completion comes through onFinish instead.
     */
    @Override
    protected boolean runTransfer() {
        initTask();
        return false;
    }


    /**
     * Resets the per-run lists and the children recorded on taskInfo, then creates the local
     * folder if its path resolves inside the save directory.
     */
    private void initTask() {
        fileList = new ArrayList<FileEntity>();
        subTasks = new ArrayList<TransferTask>();
        taskInfo.children.clear();
        File dirFile = localFile(taskInfo.pathType, taskInfo.remoteUrl);
        if (dirFile != null) {
            dirFile.mkdirs();
        }

        // 多级文件夹下载时，需要多调用一次查询filesize的接口
        fetchFileSize();
    }

    /**
     * Link folders skip the size query and start with length 0; createLinkTasks then adds each
     * entry's size to the top-level task. Other folders get their total size from the server
     * before listing.
     */
    private void fetchFileSize() {
        if (taskInfo.isUrlTask == 1) {
            taskInfo.length = 0;
            fetchFileList();
            return;
        }
        FileEntity fe = FileEntity.fromTaskInfo(taskInfo);
        FetchInfoByFileTask fetchFileInfoTask = new FetchInfoByFileTask(fe, new FetchInfoByFileTask.InfoCallback() {
                    @Override
                    public void onResult(int statusCode, JSONObject info) {
                        if (statusCode == 200) {
                            // The size comes as text with a unit and is converted to bytes; when
                            // logged in to the public cloud, the same field is read as a plain
                            // number instead.
                            long sizeBytes = FileUtils.parseSizeToBytes(info.optString("size", "0 KB"));
                            if (AppPreferences.getInstance().isLoginPublicCloud())  {
                                sizeBytes = info.optLong("size");
                            };
                            taskInfo.length = sizeBytes;
                            fetchFileList();
                        } else {
                            // A failed size query fails the task, as a child's failure does.
                            taskInfo.error = statusCode == 404 ? TaskInfo.ERROR_FILE_NOT_FOUND : TaskInfo.ERROR_UNKNOWN;
                            if (hasParent) {
                                parentTask.onFail(taskInfo, taskInfo.length - taskInfo.position);
                            } else {
                                notifyFailed();
                            }
                        }
                    }
                }
        );
        AsyncOperationEngine.execute(fetchFileInfoTask);
    }

    /**
     * Requests one page at offset loadedCount, or for link folders a single metadata response.
     * onStart runs on every page request but notifies only for a top-level folder.
     */
    private void fetchFileList() {
        String sort = AppPreferences.getInstance().getSort(AppContext.userId);
        String orderBy = AppPreferences.getInstance().getOrderBy(AppContext.userId);
        FileListTask.FileListCallback callback = new FileListTask.FileListCallback() {
            @Override
            public void onResult(int statusCode, List<FileEntity> fileEntities) {
                // Checking for pause or cancel first means a stopped folder requests no more pages
                // and starts no children.
                if (handleStop())
                    return;

                if (statusCode != 200) {
                    taskInfo.error = statusCode == 404 ? TaskInfo.ERROR_FILE_NOT_FOUND : TaskInfo.ERROR_UNKNOWN;
                    if (hasParent) {
                        // Passing length minus position moves the parent's position by exactly the
                        // bytes this folder had not yet counted.
                        parentTask.onFail(taskInfo, taskInfo.length - taskInfo.position);
                    } else {
                        notifyFailed();
                    }
                    return;
                }
                if (fileEntities != null && fileEntities.size() != 0) {
                    // The first entry describes the listing itself (itemCount for this page,
                    // totalCount overall); the remaining entries belong to the folder.
                    FileEntity infoEntity = fileEntities.get(0);
                    List<FileEntity> subList = fileEntities.subList(1, fileEntities.size());
                    // 无子文件
                    if (loadedCount == 0 && subList.size() == 0) {
                        taskInfo.done = true;
                        onFinish(taskInfo);
                        return;
                    }
                    fileList.addAll(subList);
                    // For example, with totalCount 450 and pages whose itemCount is 200, 200 and
                    // 50, loadedCount goes 200, 400, 450. The third page is requested, and after
                    // it the child tasks are created.
                    loadedCount += infoEntity.itemCount;
                    totalCount = infoEntity.totalCount;
                    // Link folders never page, so their first response goes straight to
                    // createLinkTasks.
                    if (taskInfo.isUrlTask == 0 && loadedCount < totalCount) {
                        fetchFileList();
                    } else {
                        //获取完所有子文件后，调用create
                        if (taskInfo.isUrlTask == 0) {
                            createSubTasks();
                        } else {
                            createLinkTasks();
                        }
                    }
                } else {
                    taskInfo.done = true;
                    onFinish(taskInfo);
                }
            }
        };
        onStart(taskInfo);
        if (taskInfo.isUrlTask == 0) {
            FileListTask fileListTask = new FileListTask(taskInfo.remoteUrl,
                    taskInfo.pathType,
                    loadedCount, PAGE_SIZE, sort, orderBy, false, false, callback);
            AsyncOperationEngine.execute(fileListTask);
        } else {
            // Link folders are read with one metadata request and no offset; they are not paged.
            MetadataTask metadataTask = new MetadataTask(taskInfo.linkMetadataUrl, callback);
            AsyncOperationEngine.execute(metadataTask);
        }
    }

    /**
     * Builds a TaskInfo for each downloadable entry whose local path resolves inside the save
     * directory, creates local subfolders for directory entries, and starts each task through the
     * service. reservedFlagS makes the TransferTask constructor skip saving these records.
     */
    private void createSubTasks() {
        if (handleStop())
            return;

        for (FileEntity fe : fileList) {
            if (!fe.canDownload()) {
                continue;
            }
            // An entry whose path would resolve outside its pathType directory is skipped.
            if (localFile(fe.pathType, fe.path) == null) {
                continue;
            }
            TaskInfo ti = new TaskInfo();
            if (fe.isDir) {
                //本地创建子文件夹
                File subDir = localFile(taskInfo.pathType, fe.path);
                if (subDir == null) {
                    continue;
                }
                subDir.mkdirs();
                ti.isFolderTask = 1;
            }
            ti.id = fe.path;
            ti.direction = TaskInfo.Direction.DOWNLOAD.name();
            ti.remoteUrl = fe.path;
            ti.rev = fe.rev;
            // Unlike in createLinkTasks, the entry size is not added to a parent here, because
            // this folder's length already came from the size query.
            ti.length = fe.size;
            ti.state = 1;
            ti.uid = AppContext.userId;
            ti.pathType = fe.pathType;
            ti.neid = fe.neid;
            ti.from = fe.from;
            ti.prefixNeid = fe.prefixNeid;
            ti.hash = fe.hash;
            ti.reservedFlagS = true;

            // 子任务统一指向顶层任务
            if (taskInfo.parent == null) {
                ti.parent = taskInfo;
            } else {
                ti.parent = taskInfo.parent;
            }

            taskInfo.children.add(ti);
            TransferTask tt = service.startTask(ti, this);
            subTasks.add(tt);
        }
    }

    /**
     * 获取file list 的后续操作
     *
     */
    public void createLinkTasks() {
        if (handleStop())
            return;

        // Works like createSubTasks for link folders. Every entry is stored under pathType "Link"
        // and marked as a URL task with its own download and metadata URLs.
        for (FileEntity fe : fileList) {
            if (localFile("Link", fe.path) == null) {
                continue;
            }
            TaskInfo ti = new TaskInfo();
            if (fe.isDir) {
                //本地创建文件夹
                File subDir = localFile(taskInfo.pathType, fe.path);
                if (subDir == null) {
                    continue;
                }
                subDir.mkdirs();
                ti.isFolderTask = 1;
            }
            ti.id = fe.path;
            ti.direction = TaskInfo.Direction.DOWNLOAD.name();
            ti.linkDownloadUrl = fe.downloadUrl;
            ti.rev = fe.rev;
            ti.length = fe.size;
            ti.state = 1;
            ti.hash = fe.hash;
            ti.uid = AppContext.userId;
            ti.pathType = "Link";

            ti.remoteUrl = fe.path;
            ti.reservedInt = 1;
            ti.isUrlTask = 1;
            ti.isFolderTask = fe.isDir ? 1 : 0;

            ti.linkDeliveryCode = fe.deliveryCode;
            // A nested link folder gets its metadata URL from the entry's link URL and delivery
            // code; fetchFileList of that child reads it.
            ti.linkMetadataUrl = StringUtils.rewriteUrlPath(fe.linkUrl, ti.linkDeliveryCode);
            ti.reservedFlagS = true;
            // 子任务统一指向顶层任务
            if (taskInfo.parent == null) {
                ti.parent = taskInfo;
            } else {
                ti.parent = taskInfo.parent;
            }

            taskInfo.children.add(ti);
            // The link folder had no size query, so each entry's size is added to the top-level
            // task's length. For example, three 100-byte files raise it from 0 to 300.
            ti.parent.length += ti.length;
            TransferTask tt = service.startTask(ti, this);
            subTasks.add(tt);
        }
    }

    /**
     * 本地保存位置，不在 pathType 目录下时返回 null
     */
    private File localFile(String pathType, String path) {
        // Compares canonical paths, so ".." segments cannot place the result outside base. For
        // example, path "a/b" yields base/a/b, "a/../../x" yields null, and the base itself is
        // accepted. An IOException also yields null.
        File base = new File(service.getSaveDir(), pathType);
        File target = new File(service.getSaveDir(), pathType + "/" + path);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator)) {
                return target;
            }
        } catch (IOException e) {
            Log.e("progress", "localFile:" + e.getMessage());
        }
        return null;
    }

    /**
     * Notifies paused for the folder, then pauses each child. subTasks is null if pause comes
     * before initTask has run.
     */
    @Override
    public void pause() {
        super.pause();
        notifyPaused();
        if (subTasks == null) {
            return;
        }
        for (TransferTask tt : subTasks) {
            tt.pause();
        }
    }

    /**
     * Same order as pause: notify, then cancel each child, skipping the children if initTask has
     * not run yet.
     */
    @Override
    public void cancel2() {
        super.cancel2();
        notifyCancelled();
        if (subTasks == null) {
            return;
        }
        for (TransferTask tt : subTasks) {
            tt.cancel2();
        }
    }
}
