/*
 * Callbacks for file actions: an operation's outcome with its files and a table value, selection
 * changes, and failures with a type and message.
 */
package com.zalsatec.model.listener2;

import com.zalsatec.model.FileEntity;

import java.util.List;

/**
 * 文件Action事件监听器
 */
public interface FileActionListener {
    void onFilesOperated(FileEntity operatedFile,
                         List<FileEntity> files, int table);

    void onFilesSelected(List<FileEntity> files);

    void onSelectionCleared();

    void onOperationFailed(FileEntity operatedFile, int type, String msg);
}
