/*
 * Runs service commands on the given looper's thread. Each Message is decoded by its what code,
 * and obj is cast to the argument the matching TransmissionService method expects. release clears
 * the service reference and quits the looper.
 */
package com.zalsatec.model.trans.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsatec.model.trans.TaskInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class ServiceHandler extends Handler {

    /**
     * Once release clears it, handleMessage returns without acting.
     */
    private final AtomicReference<TransmissionService> serviceRef;

    ServiceHandler(Looper looper, TransmissionService service) {
        super(looper);
        serviceRef = new AtomicReference<TransmissionService>();
        serviceRef.set(service);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        TransmissionService service = serviceRef.get();
        if (service == null) {
            return;
        }

        // Codes: 1 sets the save directory, 2 adds a task list, 4 updates a task, 8 removes a
        // task, and 16 and 32 register and unregister a listener. Any other code is ignored.
        switch (msg.what) {
            case 1:
                service.setSaveDir((String) msg.obj);
                break;


            case 16:
                service.registerCallback((RawListener) msg.obj);
                break;
            case 32:
                service.unregisterCallback((RawListener) msg.obj);
                break;
            case 4:
                // 任务信息更新时执行的逻辑
                service.updateTask((TaskInfo) msg.obj);
                break;
            case 8:
                // 任务信息移除时执行的逻辑
                service.removeTask((TaskInfo) msg.obj);
                break;
            case 2:
                service.addTasks((List<TaskInfo>) msg.obj);
                break;
        }
    }

    void release() {
        serviceRef.set(null);
        getLooper().quit();
    }

}
