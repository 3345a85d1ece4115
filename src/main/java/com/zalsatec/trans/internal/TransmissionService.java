/*
 * Runs as an Android service that owns file transfers. It starts each pending TaskInfo as a
 * TransferTask on a pool of three threads, tracks running tasks by id under one lock, and passes
 * task updates and completions to the registered remote callbacks. Clients reach it through the
 * TransferBinder returned from onBind. onCreate builds the binder, the pool and the connectivity
 * receiver, loads the Wi-Fi and mobile-data settings, and rewrites stored tasks in state 4 or 2 to
 * state 8. One notification id shows either progress or completion until onDestroy marks the
 * service destroyed, pauses every task and shuts the pool and helpers down.
 */
package com.zalsatec.trans.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalsatec.AppContext;
import com.zalsatec.R;
import com.zalsatec.core.ConfigManager;
import com.zalsatec.util.StorageUtils;
import com.zalsatec.util.http.CacheManager;
import com.zalsatec.trans.TaskInfo;
import com.zalsatec.ui.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransmissionService extends Service {
    /**
     * Fallback folder under the storage root, used when no folder is set or a requested folder
     * cannot be used.
     */
    static final File defaultDir = new File(StorageUtils.getRootDir(), "download");

    /**
     * Copy-on-write list whose iterators walk a snapshot, so the notify loops never fail with
     * ConcurrentModificationException when a callback is added or removed during delivery.
     */
    private List callbacks = new CopyOnWriteArrayList();

    private NotificationManager notificationManager;

    private ConnectivityReceiver connectivityReceiver;

    private TransferBinder binder;

    private File downloadDir = defaultDir;

    private ConfigManager settings = ConfigManager.getInstance();

    /**
     * Read in onCreate and changed through the setters; canTransfer combines them with the current
     * network type.
     */
    private boolean wifiOnly = false,
            dataAllowed = false;

    /**
     * Guards runningTasks in the start, pause, cancel and remove methods.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Maps a task id to its running TransferTask; startTasks skips any id already present here.
     */
    private HashMap runningTasks = new HashMap();

    TransferHelper transferHelper;

    SyncManager syncManager;

    private ExecutorService executor;

    /**
     * Set first thing in onDestroy so that later notification calls do nothing.
     */
    private boolean destroyed = false;

    /**
     * Compares the underlying binders rather than the objects, so a callback passed again in a
     * later call is recognised even when it arrives as a different object; returns the stored
     * entry or null.
     */
    private TransferCallback findCallback(TransferCallback callback) {
        TransferCallback ret = null;

        for (Iterator iterator = callbacks.iterator(); iterator.hasNext(); ) {
            TransferCallback cb = (TransferCallback) iterator
                    .next();
            if (cb.asBinder() == callback.asBinder()) {
                ret = cb;
                break;
            }
        }

        return ret;
    }

    /**
     * Fixed pool of three workers, so when startTasks submits more than three tasks the rest wait
     * in the queue until a worker is free.
     */
    static ExecutorService createThreadPool() {
        return Executors.newFixedThreadPool(3, new TransferThreadFactory());
    }

    /**
     * Returns defaultDir in place of a null field.
     */
    File getDownloadDir() {
        if (downloadDir == null) {
            downloadDir = defaultDir;
        }

        return downloadDir;
    }

    /**
     * Puts the running-task count in the ticker and the title under id 65535. Tapping opens
     * MainActivity with the transport menu id, and FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing pending intent.
     */
    void showProgressNotification(int count) {
        if (destroyed) {
            return;
        }
        Notification notification = new Notification();
        notification.icon = R.drawable.notification_icon;
        notification.tickerText = getString(R.string.transmission, count);
        notification.flags |= 0x0000010;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("id", R.id.slidemenu_btn_transport);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this.getApplication(), getString(R.string.transmission, count), "", contentIntent);
        notificationManager.notify(65535, notification);
    }


    /**
     * Drops the id from the map and pauses its task, where cancelTask cancels the task and
     * removeTask leaves it untouched.
     */
    void removeRunningTask(TaskInfo taskInfo) {
        this.lock.lock();
        try {
            if (runningTasks.containsKey(taskInfo.id)) {
                TransferTask task = (TransferTask) runningTasks
                        .remove(taskInfo.id);
                if (task != null)
                    task.pause();
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Removes any entry with the same binder first, so a client that registers twice ends up with
     * one entry.
     */
    void registerCallback(TransferCallback callback) {
        unregisterCallback(callback);
        callbacks.add(callback);
    }

    /**
     * Uses the path if it is an existing folder or mkdirs can create it. A path that names an
     * existing file, or one that cannot be created, resets the folder to defaultDir.
     */
    void setDownloadDir(String dir) {
        File file = new File(dir);
        if (file.isFile()) {
            downloadDir = defaultDir;
            return;
        } else if (!file.exists()) {
            if (!file.mkdirs()) {
                downloadDir = defaultDir;
                return;
            }
        }
        downloadDir = file;
    }

    /**
     * 开始所有任务
     *
     * @param pendingTasks 开始时的任务列表,可能多个任务已经开始,已开始的跳过
     */
    void startTasks(List pendingTasks) {
        // The lock covers the whole loop, so two concurrent starts cannot both create a task for
        // the same id.
        this.lock.lock();
        int sum = 0;
        try {
            for (Iterator iterator = pendingTasks.iterator(); iterator
                    .hasNext(); ) {
                TaskInfo taskInfo = (TaskInfo) iterator.next();

                // Ids that are already running are skipped, so passing the same list again starts
                // nothing new.
                if (!runningTasks.containsKey(taskInfo.id)) {
                    TransferTask task = TransferTask.create(this, taskInfo, syncManager);
                    task.executeOnExecutor(executor);
                    runningTasks.put(taskInfo.id, task);
                    sum++;
                }
                // 每启动10个任务更新一次通知
                if (sum > 0 && sum % 10 == 0) {
                    showProgressNotification(runningTasks.size());
                }
            }
            // Posts the final count for a remainder. With 23 new tasks the loop posts at 10 and 20
            // and this line posts again; with exactly 20 tasks it is skipped because the loop
            // already posted at 20.
            if (sum > 0 && sum % 10 != 0) {
                showProgressNotification(runningTasks.size());
            }
        } finally {
            this.lock.unlock();
        }
    }

    void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    /**
     * 暂停所有的任务
     */
    void stopAllTasks() {
        this.lock.lock();
        try {

            // Pauses every running task, then clears the map so that a later startTasks creates
            // fresh tasks for the same ids.
            for (Iterator iterator = runningTasks.entrySet().iterator(); iterator
                    .hasNext(); ) {
                ((TransferTask) ((Map.Entry) iterator.next()).getValue()).pause();
            }
            runningTasks.clear();
        } finally {
            this.lock.unlock();
        }


    }

    /**
     * Counterpart of removeRunningTask that cancels the removed task instead of pausing it.
     */
    void cancelTask(TaskInfo taskInfo) {
        this.lock.lock();
        try {
            if (runningTasks.containsKey(taskInfo.id)) {
                TransferTask task = (TransferTask) runningTasks
                        .remove(taskInfo.id);
                if (task != null) {
                    task.cancel(true);
                }
            }
        } finally {
            this.lock.unlock();
        }

    }

    void unregisterCallback(TransferCallback callback) {

        TransferCallback cb = findCallback(callback);
        if (cb != null) {
            callbacks.remove(cb);
        }
    }

    void setDataAllowed(boolean dataAllowed) {
        this.dataAllowed = dataAllowed;
    }

    int getTaskCount() {
        return runningTasks.size();
    }

    /**
     * Only forgets the id; the task object itself is not paused or cancelled.
     */
    void removeTask(TaskInfo taskInfo) {
        this.lock.lock();
        try {
            if (runningTasks.containsKey(taskInfo.id)) {
                runningTasks.remove(taskInfo.id);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * 通知所有客户端更新
     */
    void notifyTaskUpdated(TaskInfo task) {
        // A failed remote call is logged and the loop goes on, so one unreachable client does not
        // stop the others from being told.
        for (Iterator iterator = callbacks.iterator(); iterator
                .hasNext(); ) {
            TransferCallback callback = (TransferCallback) iterator.next();
            try {
                callback.onTaskUpdated(task);
            } catch (RemoteException e) {
                Log.e("LenovoBox", e.getMessage(), e);
            }
        }
    }

    boolean isDataAllowed() {
        return dataAllowed;
    }

    /**
     * 通知所有客户端结束
     */
    void notifyTaskFinished(TaskInfo taskInfo) {
        // Same delivery rule as notifyTaskUpdated: each failure is logged and skipped.
        for (Iterator iterator = callbacks.iterator(); iterator
                .hasNext(); ) {
            TransferCallback callback = (TransferCallback) iterator.next();
            try {
                callback.onTaskFinished(taskInfo);
            } catch (RemoteException e) {
                Log.e("LenovoBox", e.getMessage(), e);
            }
        }
    }

    // 根据当前网络状态和设置判断是否可以传输
    boolean canTransfer() {
        // True off a mobile network regardless; on a mobile network true unless wifiOnly is set,
        // and dataAllowed permits mobile use even when wifiOnly is set.
        return !settings.isMobileNetwork(AppContext.context) || !wifiOnly
                || dataAllowed;

    }

    /**
     * 设置传输完成时的通知
     */
    void showCompletedNotification() {
        // Skipped after onDestroy, which has already cancelled this id.
        if (destroyed) {
            return;
        }
        Notification notification = new Notification();
        notification.icon = R.drawable.notification_icon;
        notification.tickerText = getString(R.string.transfer_completed);
        notification.flags |= 0x0000010;
        Intent notificationIntent = new Intent(this, MainActivity.class);// 点击后要跳转的activity
        notificationIntent.putExtra("id", R.id.slidemenu_btn_transport);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        notification.setLatestEventInfo(this.getApplication(),
                getString(R.string.transfer_completed), "", contentIntent);
        // Shares id 65535 with the progress notification, so it replaces that notification in
        // place.
        notificationManager.notify(65535, notification);
    }

    /**
     * Clears whichever of the progress or completed notifications is showing, since both use this
     * id.
     */
    void cancelNotification() {
        notificationManager.cancel(65535);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, which onCreate creates.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both handlers are constructed with this service, and the references are not kept in this
        // method.
        new BinderHandler(this, "binder-handler-thread");

        new ResponseHandler(this, "response-handler-thread");

        this.binder = new TransferBinder(this);
        this.executor = createThreadPool();

        connectivityReceiver = new ConnectivityReceiver(this);
        // Stays registered for the whole life of the service; onDestroy unregisters it.
        registerReceiver(connectivityReceiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));

        this.wifiOnly = ConnectivityReceiver.readWifiOnly(this);
        this.dataAllowed = ConnectivityReceiver.readDataAllowed(this);

        this.notificationManager = (NotificationManager) getSystemService("notification");

        List taskList = TaskInfo
                .selectAll(AppContext.context);

        // No task runs yet in a newly created service, so stored tasks left in state 4 or 2 are
        // rewritten to state 8 and saved.
        for (Iterator iterator = taskList.iterator(); iterator.hasNext(); ) {
            TaskInfo taskInfo = (TaskInfo) iterator.next();
            if (taskInfo.state == 4
                    || taskInfo.state == 2) {
                taskInfo.state = 8;
                taskInfo.update();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before the tasks stop, so notification calls made while they wind down do nothing.
        destroyed = true;
        callbacks.clear();
        // Tasks are paused before the pool goes down; shutdownNow then interrupts the workers and
        // drops any queued work.
        stopAllTasks();
        this.executor.shutdownNow();

        this.binder.release();

        // Both helpers must have been assigned by this point, because quit is called on them
        // without a null check.
        transferHelper.quit();
        transferHelper = null;

        syncManager.quit();
        syncManager = null;

        notificationManager.cancel(65535);

        unregisterReceiver(connectivityReceiver);

        CacheManager.shutdown();
        super.onDestroy();
    }

}
