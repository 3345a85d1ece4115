/*
 * Turns transfer callbacks, which may arrive on any thread, into messages for one looper, so that
 * setting a task's state, saving it and telling the service happen one after another on that
 * thread. post chooses the message code and carries the state in arg1 and the task's TaskInfo as
 * obj, and handleMessage reads them back. release clears the service reference and quits the
 * looper, so anything delivered afterwards returns at once.
 */
package com.zalsatec.model.trans.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsatec.model.trans.TaskInfo;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives every task's callbacks, sets the task's state (2 waiting, 4 running, 8 paused,
 * 16 finished, 32 cancelled, 64 failed) and, on its own looper, stores it and tells the service's
 * listeners: progress as an update, anything else as a state change. A task that stops leaves the
 * service's task map.
 */
class ResponseHandler extends Handler implements TransferCallback {

    private static final int PROGRESS = 1;
    private static final int STATE = 2;

    /**
     * Held atomically so that a release made on another thread is seen by handleMessage, and later
     * messages stop touching the service.
     */
    private final AtomicReference<TransmissionService> serviceRef = new AtomicReference<TransmissionService>();

    ResponseHandler(Looper looper, TransmissionService service) {
        super(looper);
        serviceRef.set(service);
    }

    /** The state is set when the message is handled, so the listeners see each state in order. */
    private void post(TransferTask task, int state) {
        // For example, onPaused sends what STATE with arg1 8. onProgress sends what PROGRESS with
        // arg1 0, and handleMessage returns before that 0 could be written into the state.
        obtainMessage(state == 0 ? PROGRESS : STATE, state, 0, task.getTaskInfo()).sendToTarget();
    }

    @Override
    public void onWaiting(TransferTask task) {
        post(task, 2);
    }

    @Override
    public void onStarted(TransferTask task) {
        post(task, 4);
    }

    @Override
    public void onProgress(TransferTask task) {
        post(task, 0);
    }

    @Override
    public void onPaused(TransferTask task) {
        post(task, 8);
    }

    @Override
    public void onCancelled(TransferTask task) {
        post(task, 32);
    }

    @Override
    public void onFailed(TransferTask task) {
        post(task, 64);
    }

    @Override
    public void onFinished(TransferTask task) {
        post(task, 16);
    }

    @Override
    public void handleMessage(Message msg) {
        TransmissionService service = serviceRef.get();
        if (service == null) {
            return;
        }
        TaskInfo info = (TaskInfo) msg.obj;
        if (msg.what == PROGRESS) {
            service.notifyTaskAdded(info);
            return;
        }
        info.state = msg.arg1;
        if (!info.reservedFlagS) {
            info.update();
        }
        // Every value from 8 up counts as stopped, so a paused task leaves the task map just as a
        // finished, cancelled or failed one does. Waiting (2) and running (4) tasks stay.
        if (info.state >= 8) {
            service.dropTask(info);
            // The count is read after the drop. While any task remains, the progress notification
            // stays; only when none is left does a finish show the completed one and any other
            // stop cancel it.
            int left = service.getTaskCount();
            if (left > 0) {
                service.showProgressNotification(left);
            } else if (info.state == 16) {
                service.showCompletedNotification();
            } else {
                service.cancelNotification();
            }
        }
        // Listeners get the new state only after the task map and the notification have been
        // updated.
        service.notifyTaskUpdated(info);
    }

    /** Messages still queued after this are dropped. */
    void release() {
        serviceRef.set(null);
        getLooper().quit();
    }
}
