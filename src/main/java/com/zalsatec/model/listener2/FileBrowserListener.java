package com.zalsatec.model.listener2;

import com.zalsatec.model.BookmarkManager;
import com.zalsatec.model.FileEntity;

import java.util.List;

/**
 * 文件浏览器Listener
 */
public interface FileBrowserListener {

    /**
     * Paired with startBottomButtonToDisplay to bracket showing the bottom buttons.
     */
    void finishBottomButtonDisplaying();

    /**
     * Callback when the file list is reset.
     */
    void onFileListReset();

    /**
     * Callback when a file is selected.
     */
    void onFileSelected(FileEntity file);

    /**
     * Callback when a folder is selected.
     */
    void onFolderSelected(BookmarkManager dir);

    /**
     * Callback when files are checked.
     */
    void onFilesChecked(List<FileEntity> files);

    /**
     * Called before the bottom buttons are shown; finishBottomButtonDisplaying closes the same
     * span.
     */
    void startBottomButtonToDisplay();

    /**
     * Callback when a file is opened.
     */
    void onFileOpened(FileEntity file);

    /**
     * Callback when a folder is opened.
     */
    void onFolderOpened(BookmarkManager dir);

    /**
     * Callback when files are copied.
     */
    void onFilesCopied(List<FileEntity> files);

    /**
     * Callback when a file is renamed.
     */
    void onFileRenamed(FileEntity file);

    /**
     * Callback when a folder is renamed.
     */
    void onFolderRenamed(BookmarkManager dir);

    /**
     * Callback when files are deleted.
     */
    void onFilesDeleted(List<FileEntity> files);

    /**
     * Callback when a file is downloaded.
     */
    void onFileDownloaded(FileEntity file);

    /**
     * Callback when a folder is downloaded.
     */
    void onFolderDownloaded(BookmarkManager dir);

    /**
     * Callback when files are shared.
     */
    void onFilesShared(List<FileEntity> files);

    /**
     * Callback when a file is shared.
     */
    void onFileShared(FileEntity file);

    /**
     * Callback when files are locked.
     */
    void onFilesLocked(List<FileEntity> files);

    /**
     * Callback when a file is locked.
     */
    void onFileLocked(FileEntity file);

    /**
     * Callback when a file is favorited.
     */
    void onFileFavorited(FileEntity file);

    /**
     * Callback when a file is moved.
     */
    void onFileMoved(FileEntity file);

    /**
     * Callback when a file is uploaded.
     */
    void onFileUploaded(FileEntity file);

    /**
     * Callback when a file is synced.
     */
    void onFileSynced(FileEntity file);
}
