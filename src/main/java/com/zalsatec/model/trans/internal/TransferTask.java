/*
 * Base for one transfer run as an AsyncTask. doInBackground checks the network and the
 * transfer-allowed setting, then calls the subclass's runTransfer; a true result leads to
 * notifyFinished on the main thread. The constructor saves the TaskInfo unless reservedFlagS marks
 * it as a folder's child. Pause and cancel both cancel the AsyncTask, and a paused flag tells them
 * apart. handleStop lets a running transfer detect either one and notify. notifyFailed and
 * handleStop call reportResult only while lastNotifyTime is set, then clear it so a run is
 * reported once.
 */
package com.zalsatec.model.trans.internal;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.LogUploader;
import com.zalsatec.util.MessageUtil;
import com.zalsatec.util.session.SessionManager;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TransferTask extends AsyncTask<Void, Void, Boolean> {

    protected final TaskInfo taskInfo;
    protected final OkHttpClient apiClient;
    protected final TransferCallback listener;
    protected TransmissionService service;

    // 主线程handler
    protected Handler mainHandler;

    // 任务已经暂停
    private final AtomicBoolean paused = new AtomicBoolean(false);

    // last update message time
    protected long lastNotifyTime;
    // last update message byte
    protected long lastDoneBytes;
    /**
     * Set by reportResult to the time of its latest call.
     */
    protected long currentTime;

    /**
     * If a task with the same id, direction and uid is already stored, it is reset to position 0
     * and state 1 with a fresh time and updated; otherwise the TaskInfo is saved as new.
     */
    public TransferTask(TransmissionService service, TaskInfo taskInfo, TransferCallback listener) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.apiClient = SessionManager.getHttpClient();
        this.service = service;
        this.taskInfo = taskInfo;
        this.listener = listener;
        //对于文件夹下载任务创建的子任务
        if (taskInfo.reservedFlagS) {
            return;
        }
        TaskInfo task = TaskInfo.findByIdDirectionUid(taskInfo.id, taskInfo.direction, taskInfo.uid);
        if (task != null) {
            taskInfo.position = 0;
            taskInfo.state = 1;
            taskInfo.time = System.currentTimeMillis();
            taskInfo.update();
        } else {
            taskInfo.save();
        }
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * A failed precondition sets a localized error, notifies failure and returns false, so
     * onPostExecute sends nothing more.
     */
    @Override
    protected final Boolean doInBackground(Void... unused) {
        if (!service.isNetworkConnected()) {
            taskInfo.error = service.getString(R.string.transport_error_network);
            notifyFailed();
            return false;
        }

        if (!service.isTransferAllowed()) {
            taskInfo.error = service.getString(R.string.transport_error_wifi_only);
            notifyFailed();
            return false;
        }
        return runTransfer();
    }

    /**
     * Runs on the main thread. For a cancelled or paused task, AsyncTask calls onCancelled
     * instead, so no finish is sent.
     */
    @Override
    protected final void onPostExecute(Boolean value) {
        if (value) {
            notifyFinished();
        }
    }

    /**
     * 如果被中断，则通知相关回调
     *
     * @return 如果取消或者暂停
     */
    public final boolean handleStop() {
        // Pause also cancels, so isCancelled alone cannot tell the two apart; the paused flag
        // decides which notice is sent.
        boolean isPaused = paused.get() || isCancelled();
        if (isPaused) {
            if (isPaused()) {
                notifyPaused();
            } else {
                notifyCancelled();
            }
            // 报送传输结果
            if (lastNotifyTime > 0) {
                reportResult(0, "");
                lastNotifyTime = 0;
            }
        }
        return isPaused;
    }

    protected abstract boolean runTransfer();


    /**
     * The flag is set before cancel(true), so handleStop, once it sees the cancellation, reports a
     * pause and not a cancel.
     */
    public void pause() {
        paused.set(true);
        cancel(true);
    }

    public void cancel2() {
        // 会调用onCancelled
        cancel(true);
    }

    public final boolean isPaused() {
        return paused.get();
    }

    protected void notifyWaiting() {
        if (listener != null) {
            listener.onWaiting(this);
        }
    }

    protected void notifyStarted() {
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    protected void notifyFailed() {
        if (listener != null) {
            listener.onFailed(this);
        }
        // 报送传输结果
        if (lastNotifyTime > 0) {
            reportResult(1, taskInfo.error);
            lastNotifyTime = 0;
        }
    }

    protected void notifyProgress() {
        if (listener != null) {
            listener.onProgress(this);
        }
    }

    protected void notifyPaused() {
        if (listener != null) {
            listener.onPaused(this);
        }
    }

    protected void notifyCancelled() {
        if (listener != null) {
            listener.onCancelled(this);
        }
    }

    protected void notifyFinished() {
        if (listener != null) {
            listener.onFinished(this);
        }
    }

    /**
     * Picks the task class from direction; any value other than DOWNLOAD or UPLOAD throws
     * IllegalArgumentException.
     */
    public static final TransferTask createTask(TransmissionService service, TaskInfo taskInfo, TransferCallback listener) {

        if (taskInfo.direction.equals(TaskInfo.Direction.DOWNLOAD.name())) {
            return new DownloadTask(service, taskInfo, listener);
        } else if (taskInfo.direction.equals(TaskInfo.Direction.UPLOAD.name())) {
            return new ChunkUploadTask(service, taskInfo, listener);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Speed is bytes moved since the previous report, per second; the +1 keeps elapsed above zero.
     * For example, lastDoneBytes 0, position 2,000,000 and 999 ms since the last report give
     * elapsed 1000 and speed 2,000,000.
     */
    protected void reportResult(int code, String msg) {
        currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastNotifyTime + 1;
        lastNotifyTime = System.currentTimeMillis();
        long speed = (taskInfo.position - lastDoneBytes) * 1000L / elapsed;
        lastDoneBytes = taskInfo.position;

        String typeName, path, tag;
        if (taskInfo.direction.equals(TaskInfo.Direction.DOWNLOAD.name())) {
            typeName = AppContext.getInstance().getString(R.string.avatar_tran_task_complete_type_download);
            path = taskInfo.remoteUrl;
            // A code above zero means failure and picks the error tag.
            tag = code > 0 ? "er_dl" : "dl";
        } else {
            typeName = AppContext.getInstance().getString(R.string.avatar_tran_task_complete_type_upload);
            // The upload path is the remote folder plus the local file name from its last '/' on.
            // For example, "/docs" and "/sdcard/a.txt" give "/docs/a.txt".
            path = taskInfo.remoteUrl + taskInfo.localPath.substring(taskInfo.localPath.lastIndexOf("/"));
            tag = code > 0 ? "er_ul" : "ul4m";
        }
        LogUploader.reportTransfer(tag, path, taskInfo.length, speed, code, msg);
        MessageUtil.sendTransferMessage(typeName, taskInfo.length, speed);
    }

}
