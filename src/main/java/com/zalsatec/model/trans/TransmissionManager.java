/*
 * Process-wide handle on the bound TransmissionService that forwards task and listener calls to it
 * through the TransmissionInterface binder. Creating the single instance starts the bind, and
 * until onServiceConnected delivers the interface, added tasks wait in pendingTasks and the user
 * id is only remembered. On connection the manager sends cancelTask for that uid, registers its
 * TaskListenerHub and flushes the queue. release and onServiceDisconnected clear the hub and drop
 * the static instance, so the next getInstance builds and binds a new manager.
 */
package com.zalsatec.model.trans;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalsatec.AppContext;
import com.zalsatec.model.trans.internal.TaskListenerHub;
import com.zalsatec.model.trans.internal.TransmissionInterface;
import com.zalsatec.model.trans.internal.TransmissionService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 传输管理。
 */
public class TransmissionManager implements ServiceConnection {

    private static TransmissionManager instance;

    /**
     * Registered with the service as one callback; individual TaskListeners are added to and
     * removed from it locally.
     */
    private TaskListenerHub listeners;
    private TransmissionInterface service;
    /**
     * Tasks added before the binder arrives, guarded by their own monitor in the add methods and
     * in onServiceConnected.
     */
    private final List<TaskInfo> pendingTasks = new ArrayList<>();
    /**
     * Only bindService increments it, and it runs once per instance from the constructor, so the
     * first release(...) takes the count to 0 and tears the instance down.
     */
    private AtomicInteger refCount;
    private Context context;
    /**
     * The last user id passed to setUid, replayed as cancelTask when the service connects.
     */
    private String uid;

    private TransmissionManager() {
        listeners = new TaskListenerHub();
        refCount = new AtomicInteger(0);
        bindService();
    }

    /**
     * 获取实例。
     * @return 传输管理。
     */
    public synchronized static TransmissionManager getInstance() {
        if (instance == null) {
            instance = new TransmissionManager();
        }
        return instance;
    }

    /**
     * Binding completes asynchronously: the binder arrives later through onServiceConnected, which
     * is why service stays null for a while after construction.
     */
    private void bindService() {
        refCount.incrementAndGet();
        context = AppContext.getInstance();

        if (!isConnected()) {
            Intent i = new Intent(context, TransmissionService.class);
            context.bindService(i, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 是否与服务连接。
     * @return 是否连接。
     */
    public boolean isConnected() {
        return (service != null);
    }

    /**
     * 释放连接。
     * @param stop 是否停止。
     */
    public void release(boolean stop) {
    	// With no context nothing was bound, so there is nothing to undo.
    	if(context == null) {
			return;
		}
		
        try {
			context.unbindService(this);
		} catch (Exception e) {
			Log.e("TransmissionManager", e.getMessage(), e);
		}

        // When the count reaches 0, the listeners are dropped and the static instance is cleared;
        // with stop set, the service is also stopped rather than only unbound.
        if(refCount.decrementAndGet() == 0) {
            listeners.clear();
            service = null;
            instance = null;
            if(stop)
            	context.stopService(new Intent(context, TransmissionService.class));
        }
    }

    /**
     * Before connection service is null, so the call fails into the log; onServiceConnected then
     * sends the stored uid instead.
     */
    public void setUid(String uid) {
        this.uid = uid;
        try {
            service.cancelTask(uid);
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
    }

    /**
     * 添加任务监听器。
     * @param listener 任务监听器。
     */
    public void addListener(TaskListener listener) {
        try {
            listeners.addListener(listener);
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
    }

    /**
     * 移除任务监听器。
     * @param listener 任务监听器。
     */
    public void removeListener(TaskListener listener) {
        try {
            listeners.removeListener(listener);
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
    }

    /**
     * 添加多个任务。
     * @param tasks 任务集合。
     */
    public void addTasks(List<TaskInfo> tasks) {
        // Before connection, service is null; the tasks are queued and handed to the service
        // in onServiceConnected.
        try {
            // The null check and the queueing share the lock that onServiceConnected flushes
            // under, so a task queued while service is null is picked up by that flush; the binder
            // call itself runs outside the lock.
            synchronized (pendingTasks) {
                if (service == null) {
                    pendingTasks.addAll(tasks);
                    return;
                }
            }
            service.addTasks(tasks);
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
    }

    /**
     * 添加一个任务。
     * @param task 任务。
     */
    public void addTask(TaskInfo task) {
        try {
            synchronized (pendingTasks) {
                if (service == null) {
                    pendingTasks.add(task);
                    return;
                }
            }
            service.addTask(task);
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
    }

    /**
     * 删除一个任务。
     * @param task 任务。
     */
    public void removeTask(TaskInfo task) {
        // Unlike the add methods, this call is not queued: before connection it fails and is only
        // logged.
        try {
            service.removeTask(task);
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
    }

    /**
     * 获取任务计数。
     * @return 任务计数。
     */
    public int getTaskCount() {
        // Returns 0 whenever the binder call fails, including before the service connects.
        try {
            return service.getVersion();
        } catch (Exception e) {
            Log.e("TransmissionManager", e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Set before the lock below is taken, so add calls that check after this point go straight
        // to the service instead of the queue.
        service = TransmissionInterface.Stub.asInterface(iBinder);
        try {
            if (uid != null) {
                service.cancelTask(uid);
            }
            service.registerListener(listeners);
            synchronized (pendingTasks) {
                if (!pendingTasks.isEmpty()) {
                    // The queue is copied and cleared inside the lock so each queued task is sent
                    // once; if an earlier call here throws, the queue is kept for a later
                    // connection.
                    List<TaskInfo> queued = new ArrayList<>(pendingTasks);
                    pendingTasks.clear();
                    service.addTasks(queued);
                }
            }
        } catch (Exception ex) {
            Log.w("TransmissionManager", ex.getMessage(), ex);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        try {
            service.unregisterListener(listeners);
        } catch (RemoteException e) {
        }

        // With instance cleared, the next getInstance creates a new manager that binds again
        // instead of reusing this one without a service.
        listeners.clear();
        service = null;
        instance = null;
    }
}
