/*
 * Forwards binder calls to the service's command handler instead of acting on the calling thread,
 * so every command runs on that handler's thread in the order it arrived. Most calls post a
 * message through send. addTask posts a Runnable, so its look at the service's tasks runs in that
 * same order. After release every call does nothing and getVersion returns 0.
 */
package com.zalsatec.model.trans.internal;

import com.zalsatec.model.trans.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The service's binder: each call becomes a message for the service's command handler, with the
 * codes that ServiceHandler reads (1 save dir, 2 add tasks, 4 cancel, 8 pause, 16 register, 32 unregister).
 */
class TransmissionBinder extends TransmissionInterface.Stub {

    private final AtomicReference<TransmissionService> serviceRef = new AtomicReference<TransmissionService>();

    TransmissionBinder(TransmissionService service) {
        serviceRef.set(service);
    }

    private void send(int what, Object obj) {
        TransmissionService service = serviceRef.get();
        // Drops the command quietly when the service has been released or its handler is not yet
        // set.
        if (service != null && service.binderHandler != null) {
            service.binderHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /** The manager hands the download folder in here (TransmissionManager.setUid). */
    @Override
    public void cancelTask(String saveDir) {
        send(1, saveDir);
    }

    @Override
    public void addTasks(List<TaskInfo> tasks) {
        // The list is copied before it is queued, so changes the caller makes later do not reach
        // the handler.
        send(2, new ArrayList<TaskInfo>(tasks));
    }

    /**
     * AppContext.pauseTask hands a running task in here too: one the service holds is paused, another
     * is added. The check runs on the command handler, after the commands sent before it.
     */
    @Override
    public void addTask(final TaskInfo task) {
        final TransmissionService service = serviceRef.get();
        if (service != null && service.binderHandler != null) {
            service.binderHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the handler thread and checks by id after every command queued
                    // earlier. A task the service holds goes to removeTask; any other is added as
                    // a one-element list.
                    if (service.hasTask(task.id)) {
                        service.removeTask(task);
                    } else {
                        service.addTasks(Collections.singletonList(task));
                    }
                }
            });
        }
    }

    /** Cancels (AppContext.cancelTask, clearing offline files): the service's update aborts the task with the caller's flag. */
    @Override
    public void removeTask(TaskInfo task) {
        send(4, task);
    }

    @Override
    public void registerListener(RawListener listener) {
        send(16, listener);
    }

    @Override
    public void unregisterListener(RawListener listener) {
        send(32, listener);
    }

    @Override
    public int getVersion() {
        TransmissionService service = serviceRef.get();
        // Returns the service's live task count, read on the calling thread and not through the
        // handler.
        return service == null ? 0 : service.getTaskCount();
    }

    void release() {
        serviceRef.set(null);
    }
}
