/*
 * Fans each callback from the service out to the TaskListeners registered locally, in the order
 * they were added.
 */
package com.zalsatec.model.trans.internal;

import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.model.trans.TaskListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one listener registered with the service: hands each callback on to every local TaskListener,
 * progress as onProgressChanged and state changes as onStateChanged.
 */
public class TaskListenerHub extends RawListener.Stub {

    /**
     * Copy-on-write, so a listener that adds or removes listeners while it is being called does
     * not disturb the loop in progress; that loop still sees the old list.
     */
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

    public void addListener(TaskListener listener) {
        // Null is ignored and a listener already present is not added again, so each listener gets
        // one call per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    @Override
    public void onTaskUpdate(TaskInfo task) {
        for (TaskListener listener : listeners) {
            listener.onProgressChanged(task);
        }
    }

    @Override
    public void onTaskComplete(TaskInfo task) {
        for (TaskListener listener : listeners) {
            listener.onStateChanged(task);
        }
    }
}
