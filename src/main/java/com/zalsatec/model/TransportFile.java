/*
 * Pairs a finished TaskInfo with the local path it copies at creation; delete looks up the
 * EditFileInfo record by the task's remote path, path type and neid and deletes it when one is
 * found.
 */
package com.zalsatec.model;

import com.zalsatec.model.trans.TaskInfo;

/** The file a finished transfer left on the device: its task, local copy and edit record. */
public class TransportFile {
    public TaskInfo task;
    public String localPath;

    /** null when there is no task. */
    public static TransportFile fromTask(TaskInfo task) {
        if (task == null) return null;
        TransportFile f = new TransportFile();
        f.task = task;
        // Copied once, so later changes to task.localPath are not seen here.
        f.localPath = task.localPath;
        return f;
    }

    /** Removes the record kept for the downloaded copy. */
    public void delete() {
        EditFileInfo info = EditFileInfo.findByPath(task.remoteUrl, task.pathType, task.neid);
        // Does nothing when no record matches.
        if (info != null) info.delete();
    }
}
