/*
 * Implements every FileBrowserListener callback with an empty body. An instance can be passed
 * wherever such a listener is required, and all file and folder events, including the
 * bottom-button calls, are ignored.
 */
package com.zalsatec.model.listener;

import com.zalsatec.model.BookmarkManager;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FileBrowserListener;

import java.util.List;

/**
 * Subclasses can override only the callbacks they need; every other event stays a silent no-op.
 */
public class NoOpFileListener implements FileBrowserListener {

    @Override
    public void onFileListReset() {

    }

    @Override
    public void onFileSelected(FileEntity file) {

    }

    @Override
    public void onFolderSelected(BookmarkManager dir) {

    }

    @Override
    public void onFileOpened(FileEntity file) {

    }

    @Override
    public void onFolderOpened(BookmarkManager dir) {

    }

    /**
     * List callbacks never touch their argument, so a null or empty list passed here has no
     * effect.
     */
    @Override
    public void onFilesChecked(List<FileEntity> files) {

    }

    @Override
    public void onFileRenamed(FileEntity file) {

    }

    @Override
    public void onFolderRenamed(BookmarkManager dir) {

    }

    @Override
    public void onFilesCopied(List<FileEntity> files) {

    }

    @Override
    public void onFileDownloaded(FileEntity file) {

    }

    @Override
    public void onFolderDownloaded(BookmarkManager dir) {

    }

    @Override
    public void onFilesDeleted(List<FileEntity> files) {

    }

    @Override
    public void onFileShared(FileEntity file) {

    }

    @Override
    public void onFilesShared(List<FileEntity> files) {

    }

    @Override
    public void onFileLocked(FileEntity file) {

    }

    @Override
    public void onFilesLocked(List<FileEntity> files) {

    }

    /**
     * The bottom-button pair is ignored as well, so nothing is shown or hidden through this
     * listener.
     */
    @Override
    public void finishBottomButtonDisplaying() {

    }

    @Override
    public void onFileFavorited(FileEntity file) {

    }

    @Override
    public void onFileMoved(FileEntity file) {

    }

    @Override
    public void onFileUploaded(FileEntity file) {

    }

    @Override
    public void onFileSynced(FileEntity file) {

    }

    @Override
    public void startBottomButtonToDisplay() {

    }
}
