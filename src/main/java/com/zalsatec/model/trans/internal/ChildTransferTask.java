/*
 * Abstract base for transfer tasks that can sit under a folder task. It holds an optional parent
 * FolderTransferTask, set through setParent, and declares five lifecycle hooks (wait, start,
 * progress, fail, finish). Subclasses route each hook either to their own listener or up to that
 * parent.
 */
package com.zalsatec.model.trans.internal;

import com.zalsatec.model.trans.TaskInfo;
import com.zalsatec.util.helper.AppPreferences;

/**
 *     文件传输中，子任务类, 只需要响应上级任务的命令
 *     如果存在setParent，则使用parentTask的接口, 否则使用自身的
 */
public abstract class ChildTransferTask extends TransferTask {

    protected FolderTransferTask parentTask;

    protected boolean hasParent = false;

    protected AppPreferences settings = AppPreferences.getInstance();


    public ChildTransferTask(TransmissionService service, TaskInfo taskInfo,
                             TransferCallback listener) {
        super(service, taskInfo, listener);
    }

    /**
     * 命令回调
     */
    protected void setParent(FolderTransferTask parentTask) {
        // A null parent leaves hasParent false, so the task keeps reporting through its own
        // listener; nothing in this class clears a parent once it is set.
        if (parentTask != null) {
            hasParent = true;
            this.parentTask = parentTask;
        }
    }


    protected abstract void onWait(TaskInfo task);

    protected abstract void onProgress(TaskInfo task, long done);

    protected abstract void onStart(TaskInfo task);

    protected abstract void onFail(TaskInfo task, long done);

    protected abstract void onFinish(TaskInfo task);
}
