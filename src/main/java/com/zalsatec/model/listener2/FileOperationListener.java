package com.zalsatec.model.listener2;

import com.zalsatec.model.FileEntity;

import java.util.List;

/**
 * 文件操作监听器：新建文件夹、复制、移动到操作结果
 */

public interface FileOperationListener {

    // 移动操作成功
    void onMoveFilesSucceeded(List<FileEntity> failedFiles);

    // 移动操作完成
    void onMoveFilesFinished();

    // 新建文件夹成功
    void onCreateFolderSucceeded(FileEntity file);

    // 复制文件成功
    void onCopyFilesSucceeded();

    // 复制操作完成
    void onCopyFilesFinished();

    // 文件删除操作成功
    void onFileDeleted(List<FileEntity> deleteFiles);

    // 清除离线文件成功
    void onOfflineFileDeleted(FileEntity file);

}
