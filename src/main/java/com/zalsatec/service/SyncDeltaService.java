/*
 * Runs as a started Android service that syncs remote paths in the background. A DATA_SYNC intent
 * queues a SyncTask for its path on a two-thread executor, skipping paths already waiting in the
 * queue. A DATA_SYNC_STOP intent cancels every queued and running task and can wipe the FileEntity
 * records. Once cancelAll shuts the executor down, the next sync request rebuilds it. The
 * package-level helpers announce a refreshed path by broadcast or post a task to run again after a
 * delay.
 */
package com.zalsatec.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalsatec.model.FileEntity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SyncDeltaService extends Service {
    SyncExecutor executor;

    /**
     * Created along with the service instance, so it posts to the thread that builds the service,
     * which for Android services is the main thread.
     */
    Handler handler = new Handler();

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        Log.v("SyncDeltaService", "onCreate");
        this.executor = new SyncExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new SyncThreadFactory());
    }

    @Override // android.app.Service
    public void onDestroy() {
        cancelAll();
        super.onDestroy();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and the service is driven only through
        // onStartCommand.
        return null;
    }

    void sendRefreshBroadcast(String path) {
        Intent intent = new Intent("com.zalsatec.intent.action.DATA_REFRESH");
        intent.putExtra("com.zalsatec.intent.extra.PATH", path);
        sendBroadcast(intent);
    }

    // Cancels queued and running sync tasks, then stops the executor.
    void cancelAll() {
        // Queued tasks are cancelled before running ones. The executor is then shut down and
        // cannot take new work until onStartCommand replaces it.
        for (Runnable runnable : this.executor.getQueue()) {
            ((SyncTask) runnable).cancel();
        }
        for (Runnable runnable : (BlockingQueue<Runnable>) this.executor.getRunningTasks()) {
            ((SyncTask) runnable).cancel();
        }
        this.executor.shutdownNow();
    }

    void scheduleSync(SyncTask task) {
        // DelayedSyncRunnable receives this service and the task after a 1500 ms wait on the
        // handler's thread.
        this.handler.postDelayed(new DelayedSyncRunnable(this, task), 1500L);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("SyncDeltaService", "onStartCommand");
        // A null intent, an empty action or an empty path does nothing. Every branch still returns
        // the superclass result.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (action.equals("com.zalsatec.intent.action.DATA_SYNC")) {
            String path = intent.getStringExtra("com.zalsatec.intent.extra.PATH");
            if (TextUtils.isEmpty(path)) {
                return super.onStartCommand(intent, flags, startId);
            }
            if (this.executor.isShutdown()) {
                this.executor = new SyncExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new SyncThreadFactory());
            }
            // The duplicate check scans only tasks still waiting in the queue and relies on
            // SyncTask equality with a new instance. A path whose task is already running can
            // therefore be queued again.
            if (!this.executor.getQueue().contains(new SyncTask(path, this))) {
                Log.v("LenovoBox", "Add Sync Delta Path: " + path);
                this.executor.execute(new SyncTask(path, this));
            } else {
                Log.i("LenovoBox", "Path already exists. path: " + path);
            }
        } else if (action.equals("com.zalsatec.intent.action.DATA_SYNC_STOP")) {
            cancelAll();
            // FileEntity.deleteAll runs only when the force-clean extra is true, and only after
            // the tasks have been cancelled.
            if (intent.getBooleanExtra("com.zalsatec.intent.extra.EXTRA_FORCE_CLEAN", false)) {
                FileEntity.deleteAll();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
