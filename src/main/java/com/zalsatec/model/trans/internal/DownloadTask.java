/*
 * Downloads one remote file for a task, resuming into a temporary file and then moving it into
 * place. Construction picks the temp and target paths and trims the remote path. runTransfer then
 * skips files already present with a matching hash; otherwise fetchFile opens the download,
 * switches to a ranged request when a partial temp file exists, streams bytes into the temp file
 * at the saved position and renames it to the target. tryFetchFile turns each failure into an
 * error code on the TaskInfo and a fail event. Progress, fail and finish events go to a parent
 * folder task when one is set, otherwise to this task's own notifiers.
 */
package com.zalsatec.model.trans.internal;

import android.text.TextUtils;
import android.util.Log;

import com.zalsatec.model.EditFileInfo;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.HttpResponse2;
import com.zalsatec.network.CloudApi;
import com.zalsatec.util.FileTypeUtils;
import com.zalsatec.util.FileHasher;
import com.zalsatec.util.Logger;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.digest.DigestUtils;
import com.zalsatec.util.helper.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

public class DownloadTask extends ChildTransferTask {

    private File tempDir;

    private String tempFilePath;

    public DownloadTask(TransmissionService service, TaskInfo taskInfo, TransferCallback callback, FolderTransferTask parentTask) {
        super(service, taskInfo, callback);
        setParent(parentTask);
        prepareTargetPath();
    }

    public DownloadTask(TransmissionService service, TaskInfo taskInfo, TransferCallback callback) {
        this(service, taskInfo, callback, null);
    }

    /**
     * Returns false on every path; the outcome is reported through onFinish or onFail rather than
     * the return value.
     */
    @Override
    protected boolean runTransfer() {
        if (handleStop()) {
            return false;
        }

        onStart(this.taskInfo);

        // Check if the task has already been downloaded.
        if (this.isAlreadyDownloaded()) {
            onFinish(this.taskInfo);
            return false;
        }
        this.tryFetchFile();
        return false;
    }

    private void prepareTargetPath() {
        onWait(this.taskInfo);

        tempDir = this.service.getSaveDir();

        final String targetPath = this.settings.getTaskPath(this.taskInfo);

        // When no distinct local path was given, or it equals the settings path, the temp file is
        // named by the SHA-256 hex of remoteUrl plus hash inside the save dir, so the same remote
        // file and version map to the same temp file and a later run can resume it. Otherwise the
        // temp file sits beside localPath with a .tmp suffix.
        if (taskInfo.localPath == null || TextUtils.isEmpty(taskInfo.localPath) || taskInfo.localPath.equals(targetPath)) {
            // The temp name is computed before the remote path is trimmed below, so it hashes the
            // untrimmed remoteUrl.
            this.tempFilePath = new File(tempDir, DigestUtils.sha256HexString(taskInfo.remoteUrl + taskInfo.hash)).getAbsolutePath();
            taskInfo.localPath = this.settings.getTaskPath(this.taskInfo);
        } else {
            this.tempFilePath = new File(taskInfo.localPath + ".tmp").getAbsolutePath();
        }

        // Strip everything up to and including the root prefix from the remote path.
        int index = taskInfo.remoteUrl.indexOf("databox");

        // Only the first occurrence counts; for example "/x/databox/docs/a.txt" becomes
        // "/docs/a.txt", and a path without the marker is left unchanged.
        if (index != -1) {
            taskInfo.remoteUrl = taskInfo.remoteUrl.substring("databox".length() + index);
        }
    }

    /**
     * Check if the file of the TaskInfo has already been downloaded
     *
     * @return if downloaded, return true, otherwise, return false.
     */
    private boolean isAlreadyDownloaded() {
        // A missing local file resets position to 0 so the fetch starts from the beginning.
        File task = new File(this.taskInfo.localPath);
        if (!task.exists()) {
            Logger.error("Download", this.taskInfo.remoteUrl + "does not exist");
            this.taskInfo.position = 0;
            return false;
        }

        EditFileInfo editFileInfo = EditFileInfo.findByPath(this.taskInfo.remoteUrl, this.taskInfo.pathType, this.taskInfo.neid);
        // Without a usable edit record, or for code, media or archive files judged by the task id,
        // the local file is hashed and compared with the task hash. Otherwise the hash stored in
        // the edit record is compared, and the file is not read.
        if (editFileInfo == null || !editFileInfo.isUsable() || FileTypeUtils.isCodeFile(taskInfo.id) || FileTypeUtils.isMediaFile(taskInfo.id)
                || FileTypeUtils.isArchiveFile(taskInfo.id)) {
            String sha256Value = FileHasher.hashFile(task);
            if (!this.taskInfo.hash.equals(sha256Value)) {
                Logger.error("Download", this.taskInfo.remoteUrl + "updated in remote");
                this.taskInfo.position = 0;
                return false;
            }
        } else {
            if (!editFileInfo.hash.equals(this.taskInfo.hash)) {
                Logger.error("Download", this.taskInfo.remoteUrl + "updated in remote");
                this.taskInfo.position = 0;
                return false;
            }
        }

        // On a match the whole file length becomes the position and is reported as added progress.
        this.taskInfo.position = task.length();
        onProgress(this.taskInfo, task.length());
        Log.e("Download", this.taskInfo.remoteUrl + "already exists");
        return true;
    }

    /**
     * Execute an download request and record any failure on the task.
     *
     * @return If the download is succeeded, return the true. Otherwise, return false.
     */
    private boolean tryFetchFile() {
        // Catch order matters: FileNotFoundException, SocketTimeoutException, UnknownHostException
        // and SSLException are IOExceptions, so they must come before the IOException clause to
        // get their own codes. The length passed to onFail is what was not transferred; a
        // 10,000-byte file failing at byte 4,000 reports 6,000.
        try {
            return this.fetchFile();
        } catch (final TransferException te) {
            Logger.error("LenovoBox", te.getMessage(), te);
            this.taskInfo.error = te.getMessage();
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final IllegalStateException e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_ILLEGAL_STATE;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final FileNotFoundException e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_FILE_NOT_FOUND;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final SocketTimeoutException e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_TIMEOUT;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final UnknownHostException e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_NETWORK;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final SSLException e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_NETWORK;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final IOException e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_UNKNOWN;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        } catch (final Exception e) {
            Logger.error("LenovoBox", e.getMessage(), e);
            this.taskInfo.error = TaskInfo.ERROR_UNKNOWN;
            onFail(this.taskInfo, this.taskInfo.length - this.taskInfo.position);
            return false;
        }
    }

    /**
     * Execute an download request.
     *
     * @return If the download is succeeded, return the true. Otherwise, return false.
     */
    private boolean fetchFile() throws TransferException, FileNotFoundException, IOException, KeyManagementException, NoSuchAlgorithmException, TransferException {
        // Ensure that the temporary folder exists
        this.ensureTempDir();

        String url = this.taskInfo.isUrlTask == 1 ? this.taskInfo.linkDownloadUrl : this.taskInfo.getPreviewUrl();

        final File tempFile = new File(this.tempFilePath);
        // The temp file is compared with the length known before this request. One that is no
        // longer is a partial download and its size becomes the resume point; a 3,000-byte temp
        // file of a 10,000-byte task resumes at byte 3,000.
        if (tempFile.exists()) {
            if (tempFile.length() > this.taskInfo.length) {
                tempFile.delete();
            } else {
                this.taskInfo.position = tempFile.length();
                onProgress(this.taskInfo, this.taskInfo.position);
            }
        } else {
            // With no temp file, the download starts at 0 and an empty temp file is created,
            // making its parent directory first.
            this.taskInfo.position = 0;
            final File parent = tempFile.getParentFile();
            if (!parent.exists()) {
                if (parent.exists() || !parent.mkdirs()) {
                    throw new TransferException(TaskInfo.ERROR_FILE_STORE);
                }
            }

            tempFile.createNewFile();
        }

        CloudApi requestClient = new ApiRequestClient();

        HttpResponse2 responseEntity = requestClient.openDownload(url);
        // The length from the first response replaces the stored length before the space check and
        // the range request use it.
        this.taskInfo.length = responseEntity.getContentLength();

        // The full content length is checked against usable external space, not only the bytes
        // still to fetch.
        if (this.taskInfo.length > StorageUtil.getExternalUsableSpace()) {
            closeQuietly(responseEntity);
            throw new TransferException(TaskInfo.ERROR_SPACE);
        }

        // To resume, the full response is closed and a ranged request from position to length is
        // opened in its place.
        if (this.taskInfo.position > 0) {
            closeQuietly(responseEntity);
            responseEntity = requestClient.openDownloadRange(url, this.taskInfo.position, this.taskInfo.length);
        }

        // This check comes after the ranged request, so a null returned by that call is caught as
        // well.
        if (responseEntity == null || this.taskInfo.length < 0) {
            throw new TransferException(TaskInfo.ERROR_FILE_NOT_FOUND);
        }

        int status = responseEntity.getStatusCode();
        // A false from writing or from moving the file returns false without calling onFinish or
        // onFail.
        if (status == 200 || status == 206) {
            if (this.writeStream(responseEntity.getContent(), tempFile)) {
                if (this.finishFile(tempFile, new File(this.taskInfo.localPath))) {
                    this.onFinish(this.taskInfo);
                    return true;
                }
            }
            return false;
        } else if (status == 404) {
            // A 401 is reported with the timeout error code, and every status other than 200, 206
            // and 404 is reported as unknown.
            closeQuietly(responseEntity);
            throw new TransferException(TaskInfo.ERROR_FILE_NOT_FOUND);
        } else if (status == 401) {
            closeQuietly(responseEntity);
            throw new TransferException(TaskInfo.ERROR_TIMEOUT);
        } else {
            closeQuietly(responseEntity);
            throw new TransferException(TaskInfo.ERROR_UNKNOWN);
        }
    }

    /**
     * Releases a response by closing its content stream, swallowing any exception so the caller's
     * own exception or result is what surfaces. A null response is ignored.
     */
    private static void closeQuietly(HttpResponse2 response) {
        if (response == null) {
            return;
        }
        try {
            InputStream in = response.getContent();
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Try to create temporary folder, if failed, throw TransferException
     */
    private void ensureTempDir() throws TransferException {
        // Creates the save directory if it is missing. If the path exists as a regular file, that
        // file is deleted and recreated as a directory. Either failure is reported as a
        // write-permission error.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            throw new TransferException(TaskInfo.ERROR_WRITE_PERMISSION);
        }

        if (!tempDir.isDirectory()) {
            if (!tempDir.delete() || !tempDir.mkdirs()) {
                throw new TransferException(TaskInfo.ERROR_WRITE_PERMISSION);
            }
        }
    }

    /**
     * Write the response stream into the targeted file.
     *
     * @return true if the whole stream was written, false if it was missing or the task was stopped.
     */
    private boolean writeStream(final InputStream inputStream, final File outputFile) throws IllegalStateException, FileNotFoundException, IOException {
        if (inputStream == null) {
            return false;
        }

        RandomAccessFile randomAccessFile = null;
        try {
            // Opening in "rw" mode keeps the bytes already on disk, so seeking to position
            // continues after the partial data.
            randomAccessFile = new RandomAccessFile(outputFile.getAbsolutePath(), "rw");
            // Offset of the file to continue transfer
            randomAccessFile.seek(this.taskInfo.position);

            final byte[] buffer = new byte[8192];
            int currentLen = 0;
            long notifyCount = 0L;
            long notifyLength = 0L;
            // lastNotifyTime and lastDoneBytes are inherited fields. The delayed runnable below
            // reads lastNotifyTime, which this method zeroes only after a complete write.
            this.lastNotifyTime = System.currentTimeMillis();
            this.lastDoneBytes = this.taskInfo.position;

            // After 60 seconds the runnable calls reportResult, unless lastNotifyTime has been
            // zeroed by then.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DownloadTask.this.lastNotifyTime > 0) {
                        DownloadTask.this.reportResult(0, "");
                    }
                }
            }, 60000);

            while ((currentLen = inputStream.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, currentLen);

                this.taskInfo.position += currentLen;
                ++notifyCount;
                notifyLength += currentLen;

                // Progress is batched: onProgress fires every 32 reads with the bytes since the
                // last report, or at once when the task reports finished. With reads of up to
                // 8,192 bytes, a report covers at most 262,144 bytes.
                if (notifyCount >= 32 || this.taskInfo.isFinished()) {
                    this.onProgress(this.taskInfo, notifyLength);
                    notifyCount = 0;
                    notifyLength = 0;
                }

                // Check if task has been killed
                if (this.handleStop()) {
                    return false;
                }
            }

            this.reportResult(0, "");
            this.lastNotifyTime = 0;

            return true;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
    }

    /**
     * Move the temporary file to its target and update the task and hash.
     */
    private boolean finishFile(File tempFile, File targetFile) throws TransferException {
        // A stop requested after the stream was written returns before the rename, so the temp
        // file stays in place.
        if (this.handleStop()) {
            return false;
        }

        // A missing target first gets its parent directory created. An existing target is the
        // rename destination just the same, rebuilt from its own parent and name.
        if (!targetFile.exists()) {

            File parent = targetFile.getParentFile();
            if (!parent.exists()) {
                if (parent.exists() || !parent.mkdirs()) {
                    throw new TransferException(TaskInfo.ERROR_FILE_STORE);
                }
            }

            if (!tempFile.renameTo(targetFile)) {
                throw new TransferException(TaskInfo.ERROR_FILE_STORE);
            }
        } else {
            if (!tempFile.renameTo(new File(targetFile.getParentFile(), targetFile.getName()))) {
                throw new TransferException(TaskInfo.ERROR_FILE_STORE);
            }
        }

        if (!this.taskInfo.reservedFlagS) {
            this.taskInfo.update();
        }

        // For single-file downloads that are not old-version downloads, an edit record is saved
        // with the hash of the final file. isAlreadyDownloaded later compares that stored hash
        // instead of rehashing.
        if (this.taskInfo.isFolderTask == 0 && this.taskInfo.isOldversionDownload == 0) {
            EditFileInfo info = EditFileInfo.fromTask(this.taskInfo);
            info.hash = FileHasher.hashFile(targetFile);
            info.save();
        }

        return true;
    }

    /**
     * Waiting and started events go only to this task's own notifiers; a child of a folder task
     * reports nothing here.
     */
    @Override
    protected void onWait(TaskInfo task) {
        if (!this.hasParent) {
            Log.e("progress", "onWait:" + task.id);
            this.notifyWaiting();
        }
    }

    @Override
    protected void onStart(TaskInfo task) {
        if (!this.hasParent) {
            Log.e("progress", "onStart:" + task.id);
            this.notifyStarted();
        }
    }

    /**
     * A child forwards progress to its parent folder task with the same added length.
     */
    @Override
    protected void onProgress(TaskInfo task, long addedLength) {
        Log.e("progress", "onProgress:" + task.id + "length:" + addedLength);
        if (this.hasParent) {
            this.parentTask.onProgress(task, addedLength);
        } else {
            this.notifyProgress();
        }
    }

    /**
     * A child forwards a failure to its parent with the same skipped length.
     */
    @Override
    protected void onFail(TaskInfo task, long skippedLength) {
        Log.e("progress", "onFail:" + task.id + "skipped length:" + skippedLength);
        if (this.hasParent) {
            this.parentTask.onFail(task, skippedLength);
        } else {
            this.notifyFailed();
        }
    }

    @Override
    protected void onFinish(TaskInfo task) {
        // Mark this task's own info as completed
        this.taskInfo.state = 16;
        // Completion time is the current time in epoch seconds, passed as a string to the date
        // formatter.
        this.taskInfo.completedTime = CommonUtils.formatDate(String.valueOf(System.currentTimeMillis() / 1000L), "");
        if (this.hasParent) {
            this.parentTask.onFinish(task);
        } else {
            Log.e("progress", "onFinish:" + task.id);
            this.notifyFinished();
        }
    }
}
