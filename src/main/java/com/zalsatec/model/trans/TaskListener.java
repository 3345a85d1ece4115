package com.zalsatec.model.trans;

/**
 * 任务监听器。
 */
public interface TaskListener {

	/**
	 * 任务状态改变的回调。
	 * @param task 任务实例。
	 */
    void onStateChanged(TaskInfo task);

    /**
     * 任务进度的回调。
     * @param task 任务实例。
     */
    void onProgressChanged(TaskInfo task);
}
