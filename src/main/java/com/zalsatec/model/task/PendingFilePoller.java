/*
 * Checks the current user's locally stored favorite files of browse type 0 against the server, one
 * file at a time on a worker thread, and reports each updated or removed file to PendingListeners.
 * start launches run on a new thread. run waits on busy between files, so only one FileListTask
 * callback is pending at a time, then posts pollTask to start a new pass two minutes later.
 * Results reach listeners as a Message to PendingHandler, on that handler's looper thread, and
 * stop ends the loop and wakes a waiting worker.
 */
package com.zalsatec.model.task;

import android.os.Handler;
import android.os.Message;

import com.zalsatec.AppContext;
import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.network.AsyncOperationEngine;
import com.zalsatec.network.request.FileListTask;
import com.zalsatec.net.task.file.FileStatusTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 文件状态轮询器
 */
public class PendingFilePoller implements Runnable {

    public interface PendingListener {
        void onPending(FavoriteFile file);
    }

    private AtomicBoolean busy;

    private AtomicBoolean stopped;

    /**
     * Created when the poller is built, so it binds to that thread's looper; run posts to it from
     * the worker thread.
     */
    private PendingHandler handler = new PendingHandler();

    private ArrayList<PendingListener> listeners = new ArrayList<PendingListener>();

    public PendingFilePoller() {
        stopped = new AtomicBoolean(false);
        busy = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        // A fresh snapshot is taken on each pass; an empty list skips straight to scheduling the
        // next pass.
        List<FavoriteFile> queue = FavoriteFile.listByBrowseType(AppContext.userId, 0);
        while (!queue.isEmpty()) {
            // Waits until the previous file's callback clears busy. The check and wait are made
            // under the same lock as the notify, so a notify cannot be missed.
            synchronized (busy) {
                if (busy.get()) {
                    try {
                        busy.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Checked after each wait, so stop()'s notifyAll lets a waiting worker exit without
            // processing the rest of the queue.
            if (stopped.get()) {
                return;
            }
            processFile(queue.remove(0));
        }
        // 2 * 60 * 1000 = 120000 ms, so a new pass starts two minutes after this one empties its
        // queue.
        handler.postDelayed(pollTask, 2 * 60 * 1000);
    }

    public void start() {
        stopped.set(false);
        new Thread(this).start();
    }

    void notifyListeners(FavoriteFile file) {
        if (stopped.get()) {
            return;
        }
        for (PendingListener listener : listeners) {
            listener.onPending(file);
        }
    }

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (stopped.get()) {
                return;
            }
            PendingFilePoller.this.start();
        }
    };

    void processFile(final FavoriteFile file) {
        // Set before the request is queued, so the next loop iteration blocks until this file's
        // callback clears it.
        busy.set(true);
        AsyncOperationEngine.execute(new FileListTask(file, new FileListTask.FileListCallback() {
            @Override
            public void onResult(int statusCode, List<FileEntity> data) {
                if (statusCode == 200 && data != null && !data.isEmpty()) {
                    // Takes only the first entry.
                    FileEntity fileEntity = data.get(0);
                    List<Integer> ids = new ArrayList<Integer>();
                    ids.add(fileEntity.neid);
                    // 打包元文件id，开启二次请求
                    file.updateFrom(fileEntity);
                    file.saveOrUpdate();
                    // This status request is not awaited: busy is cleared right after it is
                    // queued, so the next file may start before this reply arrives.
                    AsyncOperationEngine.execute(new FileStatusTask(fileEntity.path, ids, new FileStatusTask.FileStatusCallback() {
                        @Override
                        public void onListResult(int statusCode, List<FileEntity> data) {
                            if (statusCode == 200) {
                                FileEntity entity = data.get(0);
                                file.collection = entity.isCollected ? 1 : 0;
                                file.onlineId = entity.onlineId;
                                file.saveOrUpdate();

                            }
                            // Sent whatever the status code is, so listeners see the file even
                            // when only the first update was saved.
                            Message.obtain(handler, MSGWHAT_NEW_FEEDBACK, file).sendToTarget();
                        }

                        @Override
                        public void onRawResult(JSONObject data) {
                        }
                    }));
                } else if (statusCode == 404 && file.recentFileType != 1) {
                    // 本地已有此记录，服务器显示已删除，切非最近打开类型，删除本地记录
                    file.isDelete = true;
                    file.delete();
                    Message.obtain(handler, MSGWHAT_NEW_FEEDBACK, file).sendToTarget();
                }
                // Runs for every status, including ones that send no message, such as 500 or a 404
                // when recentFileType is 1, so the queue keeps moving.
                busy.set(false);
                synchronized (busy) {
                    busy.notifyAll();
                }
            }
        }));
    }

    public void stop() {
        stopped.set(true);
        handler.removeCallbacks(pollTask);
        synchronized (busy) {
            busy.notifyAll();
        }
    }

    private static final int MSGWHAT_NEW_FEEDBACK = 255;

    class PendingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSGWHAT_NEW_FEEDBACK) {
                FavoriteFile file = (FavoriteFile) msg.obj;
                notifyListeners(file);
            }
        }
    }

    public void addListener(PendingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Adds to the existing listeners rather than replacing them.
     */
    public void setListener(PendingListener listener) {
        addListener(listener);
    }

    public void start2() {
        start();
    }

    /** Stops polling for good and lets go of the listeners. */
    public void release() {
        stop();
        clearListeners();
    }

}
