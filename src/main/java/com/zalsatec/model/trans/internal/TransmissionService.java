/*
 * Android service that holds the transfer tasks and runs them. onCreate starts three handler
 * threads: one for binder messages, one for task responses, and one that submits queued tasks to
 * one of two three-thread executors chosen by the message's arg1. Tasks live in a map keyed by
 * task id and guarded by a fair lock. addTasks enqueues only ids not already present, while
 * removeTask, updateTask, dropTask and cancelAllTasks take them out. A receiver registered in
 * onCreate keeps the connectivity flags current, and registered listeners are told of task
 * updates.
 */
package com.zalsatec.model.trans.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.controller.activity.MainActivity;
import com.zalsatec.model.TaskCountEvent;
import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.ActivityTracker;
import com.zalsatec.util.NotificationHelper;
import com.zalsatec.util.StorageUtil;
import com.zalsatec.util.helper.AppPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransmissionService extends Service {
    //////////////// Constants /////////////////

    // Base directory to save all downloads
    static final File DEFAULT_SAVE_DIR = new File(StorageUtil.getAppDir(), "download");

    //////////////// Member variable ////////////

    // handlers
    ServiceHandler binderHandler;
    ResponseHandler responseHandler;
    /**
     * Hands tasks to the executors off the caller's thread. arg1 0 selects the transfer executor,
     * and any other value the online-edit executor.
     */
    Handler enqueueHandler;

    private TransmissionBinder binder;

    /**
     * Copy-on-write, so the notify loops can iterate while callbacks are added or removed on other
     * threads.
     */
    private List<RawListener> callbacks = new CopyOnWriteArrayList<>();

    // The directory where downloads save to
    private File saveDir = DEFAULT_SAVE_DIR;

    private ExecutorService transmissionExecutor;

    private ExecutorService onlineEditExecutor;

    private AppPreferences networkSettings = AppPreferences.getInstance();

    private boolean wifiConnected = false;

    private boolean networkConnected = false;

    private ConnectivtyChangedReceiver connectivityReceiver;

    private NotificationManager notificationManager;

    private Lock lock = new ReentrantLock(true);

    /**
     * Keyed by TaskInfo id. Holds tasks from addTasks until they are removed, updated, dropped or
     * cancelled.
     */
    private HashMap<String, TransferTask> tasks = new HashMap<String, TransferTask>();

    /**
     * Set first in onDestroy, so the notification methods stop posting during teardown.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each HandlerThread is started inside its initializer so its looper exists before the
        // handler is built on it.
        new HandlerThread("binder-handler-thread") {
            {
                this.start();
                binderHandler = new ServiceHandler(this.getLooper(), TransmissionService.this);
            }
        };
        new HandlerThread("response-handler-thread") {
            {
                this.start();
                responseHandler = new ResponseHandler(this.getLooper(), TransmissionService.this);
            }
        };
        new HandlerThread("enqueue-task-thread ") {
            {
                this.start();
                enqueueHandler = new Handler(this.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        TransferTask task = (TransferTask) msg.obj;
                        if (msg.arg1 == 0) {
                            // arg1 is the taskInfo.reservedInt sent by addTasks.
                            task.executeOnExecutor(transmissionExecutor);
                        } else {
                            task.executeOnExecutor(onlineEditExecutor);
                        }
                    }
                };
            }
        };

        binder = new TransmissionBinder(this);
        transmissionExecutor = createDownloadExecutor();
        onlineEditExecutor = createOnlineEditExecutor();

        connectivityReceiver = new ConnectivtyChangedReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Flags are read once here because the receiver only updates them on later broadcasts.
        wifiConnected = ConnectivtyChangedReceiver.isWifiConnected(this);
        networkConnected = ConnectivtyChangedReceiver.isNetworkConnected(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reset the state of tasks left in progress by a previous run
        List<TaskInfo> unfinishedTasks = TaskInfo.loadAllByUid(AppContext.userId);
        for (TaskInfo task : unfinishedTasks) {
            if (task.state == 4 || task.state == 2) {
                task.state = 8;
                task.update();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Tasks are paused before the executors stop. The transfer pool is interrupted with
        // shutdownNow, while the online-edit pool may finish queued work.
        destroyed = true;
        callbacks.clear();
        cancelAllTasks();
        enqueueHandler.getLooper().quit();
        transmissionExecutor.shutdownNow();
        onlineEditExecutor.shutdown();

        binder.release();

        binderHandler.release();
        binderHandler = null;

        responseHandler.release();
        responseHandler = null;

        // Progress and completed notifications share this id, so one cancel removes either.
        notificationManager.cancel(65535);

        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    //////////////// API methods of service //////////////////

    File getSaveDir() {
        if (saveDir == null) {
            saveDir = DEFAULT_SAVE_DIR;
        }
        return saveDir;
    }

    /**
     * A path that is a file, or a missing directory that cannot be created, falls back to
     * DEFAULT_SAVE_DIR instead of failing.
     */
    void setSaveDir(String path) {
        File newPath = new File(path);
        if (newPath.isFile()) {
            this.saveDir = DEFAULT_SAVE_DIR;
            return;
        } else if (!newPath.exists()) {
            if (!newPath.mkdirs()) {
                this.saveDir = DEFAULT_SAVE_DIR;
                return;
            }
        }
        this.saveDir = newPath;
    }

    /**
     * Builds a child task linked to the given folder task and runs it straight on the transfer
     * executor. Unlike addTasks, it does not add the task to the map.
     */
    ChildTransferTask startTask(TaskInfo info, FolderTransferTask lastTask) {
        ChildTransferTask task;
        if (info.isFolderTask == 1) {
            task = new FolderTransferTask(this, info, this.responseHandler, lastTask);
        } else {
            task = new DownloadTask(this, info, this.responseHandler, lastTask);
        }
        task.executeOnExecutor(transmissionExecutor);
        return task;
    }

    void addTasks(List<TaskInfo> taskList) {
        int count = 0;
        String direction = "";
        for (TaskInfo taskInfo : taskList) {
            // Each entry is checked and inserted under the lock, so an id already in the map or
            // repeated in the list is skipped.
            lock.lock();
            try {
                if (!tasks.containsKey(taskInfo.id)) {
                    TransferTask task;
                    if (taskInfo.isFolderTask == 1) {
                        task = new FolderTransferTask(this, taskInfo, responseHandler);
                    } else {
                        task = TransferTask.createTask(this, taskInfo, responseHandler);
                    }
                    tasks.put(taskInfo.id, task);
                    count++;
                    ActivityTracker.post(new TaskCountEvent<>(1, tasks.size()));
                    enqueueHandler.obtainMessage(0, taskInfo.reservedInt, 0, task).sendToTarget();
                }
            } finally {
                lock.unlock();
            }
            // The notification is refreshed at every tenth added task, and once more after the
            // loop if the count is not a multiple of ten. For example, 23 new tasks refresh at 10,
            // 20 and at the end.
            if (count > 0 && count % 10 == 0) {
                showProgressNotification(tasks.size());
            }

            direction = taskInfo.direction;
        }

        if (count > 0 && count % 10 != 0) {
            showProgressNotification(tasks.size());
        }

        // The toast follows the direction of the last entry. An empty list leaves direction empty
        // and shows the upload message.
        if (direction.equals(TaskInfo.Direction.DOWNLOAD.name())) {
            Toast.makeText(TransmissionService.this, R.string.task_download_add_to_list, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(TransmissionService.this, R.string.task_upload_add_to_list, Toast.LENGTH_SHORT).show();
        }
    }

    void removeTask(TaskInfo taskInfo) {
        lock.lock();
        try {
            // Pauses and forgets the task; an unknown id does nothing.
            if (tasks.containsKey(taskInfo.id)) {
                TransferTask taskTmp = tasks.remove(taskInfo.id);
                if (taskTmp != null) {
                    taskTmp.pause();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    void updateTask(TaskInfo taskInfo) {
        lock.lock();
        try {
            // Copies reservedFlagX from the given info onto the held task, then cancels it with
            // cancel2 and posts the new count.
            if (tasks.containsKey(taskInfo.id)) {
                TransferTask taskTmp = tasks.remove(taskInfo.id);
                taskTmp.getTaskInfo().reservedFlagX = taskInfo.reservedFlagX;
                if (taskTmp != null) {
                    taskTmp.cancel2();
                }
                ActivityTracker.post(new TaskCountEvent<>(1, tasks.size()));
            }
        } finally {
            lock.unlock();
        }
    }

    void cancelAllTasks() {
        lock.lock();
        try {
            // Every task is paused before the map is cleared, all under the lock.
            for (Map.Entry<String, TransferTask> entry : tasks.entrySet()) {
                entry.getValue().pause();
            }
            tasks.clear();
        } finally {
            lock.unlock();
        }
    }

    void registerCallback(RawListener callback) {
        // Unregistering first means registering the same binder again replaces the old entry
        // rather than adding a duplicate.
        unregisterCallback(callback);
        this.callbacks.add(callback);
    }

    void unregisterCallback(RawListener callback) {
        RawListener cb = findCallback(callback);
        if (cb != null) {
            this.callbacks.remove(cb);
        }
    }

    boolean hasTask(String id) {
        lock.lock();
        try {
            return tasks.containsKey(id);
        } finally {
            lock.unlock();
        }
    }

    int getTaskCount() {
        return tasks.size();
    }

    void dropTask(TaskInfo info) {
        lock.lock();
        try {
            // Removes the task without pausing it, unlike removeTask, and posts the new count.
            if (tasks.containsKey(info.id)) {
                tasks.remove(info.id);
                ActivityTracker.post(new TaskCountEvent<>(1, tasks.size()));
            }
        } finally {
            lock.unlock();
        }
    }

    //////////////// Helper methods //////////////////

    private RawListener findCallback(RawListener callback) {
        // Matches on the object returned by asBinder, so two listener objects backed by one binder
        // count as the same.
        for (RawListener cb : callbacks) {
            if (cb.asBinder() == callback.asBinder()) {
                return cb;
            }
        }

        return null;
    }

    void notifyTaskAdded(TaskInfo taskInfo) {
        // A RemoteException from one listener is logged and the remaining listeners are still
        // called.
        for (RawListener callback : callbacks) {
            try {
                callback.onTaskUpdate(taskInfo);
            } catch (RemoteException e) {
                Log.e("LenovoBox", e.getMessage(), e);
            }
        }
    }

    void notifyTaskUpdated(TaskInfo taskInfo) {
        // Calls onTaskComplete on each listener, with the same per-listener error handling.
        for (RawListener callback : callbacks) {
            try {
                callback.onTaskComplete(taskInfo);
            } catch (RemoteException e) {
                Log.e("LenovoBox", e.getMessage(), e);
            }
        }
    }

    void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
    }

    boolean isNetworkConnected() {
        return this.networkConnected;
    }

    boolean isTransferAllowed() {
        // With only-Wi-Fi set for the current user, transfers need Wi-Fi. Otherwise they are
        // allowed in any state, even with no network.
        return (networkSettings.isOnlyWifi(AppContext.userId) && wifiConnected)
                || (!networkSettings.isOnlyWifi(AppContext.userId));
    }

    void showProgressNotification(int fileCount) {
        // Returns once onDestroy has begun. A tap opens MainActivity with the transfer menu id as
        // its "id" extra.
        if (destroyed) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("id", R.id.normal_menu_transport);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String text = getString(R.string.transmission, fileCount);

        Notification notification = NotificationHelper.buildNotification(getApplication(), text, text, "", pIntent);
        notificationManager.notify(65535, notification);
    }

    void showCompletedNotification() {
        if (destroyed) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("id", R.id.normal_menu_transport);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String text = getString(R.string.transfer_completed);

        Notification notification = NotificationHelper.buildNotification(getApplication(), text, text, "", pIntent);
        notificationManager.notify(65535, notification);
    }

    void cancelNotification() {
        notificationManager.cancel(65535);
    }


    static ExecutorService createDownloadExecutor() {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1, e.g. "Transmission #1" to "#3". The fixed pool of
                // three queues further tasks until a thread is free.
                return new Thread(r, "Transmission #" + counter.getAndIncrement());
            }
        };
        return Executors.newFixedThreadPool(3, factory);
    }

    /**
     * A separate three-thread pool, so online-edit tasks do not queue behind transfers.
     */
    static ExecutorService createOnlineEditExecutor() {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Online edit Transmission #" + counter.getAndIncrement());
            }
        };
        return Executors.newFixedThreadPool(3, factory);
    }
}
