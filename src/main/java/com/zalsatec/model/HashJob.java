/*
 * Carries a digest for a TaskInfo: fromTask copies the task's current hash, and save writes the
 * digest back onto the task and persists it through update.
 */
package com.zalsatec.model;

import com.zalsatec.model.trans.TaskInfo;

/** Records the digest of a transferred file on its task, so a later run can skip hashing it. */
public class HashJob {
    public TaskInfo task;
    public String digest;

    public static HashJob fromTask(TaskInfo task) {
        HashJob job = new HashJob();
        job.task = task;
        job.digest = task.hash;
        return job;
    }

    public void save() {
        task.hash = digest;
        task.update();
    }
}
