/*
 * Rebuilds its rows whenever the screen hands it files or a history version, and reports each tap
 * through the FileBrowserListener method bound to that row. Showing and hiding are also reported,
 * so the screen can swap its bottom buttons while the menu is up. Set the listener before any row
 * is tapped, because the row actions call it directly.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;

import com.zalsatec.R;
import com.zalsatec.model.BookmarkManager;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.FileBrowserListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" actions for the selected files, or for one history version of a file. Each row
 * reports through the FileBrowserListener method the file screens bind that action to.
 */
public class FileListMoreMenu extends BottomSheetMenu {
    private FileBrowserListener listener;

    public FileListMoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFileItemButtonOnclickListener(FileBrowserListener l) {
        this.listener = l;
    }

    @Override
    public void show() {
        super.show();
        // super.show runs first, so the listener sees the menu already visible.
        if (listener != null) listener.startBottomButtonToDisplay();
    }

    @Override
    public void hide() {
        // Read before super.hide changes it, so a hide on an already hidden menu reports nothing.
        // A row tap hides through addItem, so the listener hears of the hide before the row's
        // action runs.
        boolean was = isShowing();
        super.hide();
        if (was && listener != null) listener.finishBottomButtonDisplaying();
    }

    /** Builds the rows for these files; one file gets the single-file actions too. */
    public void setCurrentFile(final List<FileEntity> files) {
        // Old rows are removed first, so a null or empty list leaves the menu with no rows.
        removeAllViews();
        if (files == null || files.isEmpty()) return;
        final FileEntity first = files.get(0);
        boolean linked = false;
        // True if any file has a non-empty linkCode; a null linkCode counts as not linked.
        for (FileEntity f : files) linked |= f.linkCode != null && f.linkCode.length() > 0;
        addItem(R.string.menu_move, new Runnable() {
            public void run() { listener.onFilesCopied(files); }
        });
        addItem(R.string.menu_copy, new Runnable() {
            public void run() { listener.onFilesDeleted(files); }
        });
        addItem(R.string.menu_offline, new Runnable() {
            public void run() { listener.onFilesLocked(files); }
        });
        if (linked) addItem(R.string.menu_cancel_links, new Runnable() {
            public void run() { listener.onFilesShared(files); }
        });
        // Example: two files, one linked, give five rows (move, copy, offline, cancel links,
        // delete). One unlinked folder without authable gives nine: move, copy, offline, share
        // link, rename, favourite, comment, properties, delete.
        if (files.size() == 1) {
            addItem(R.string.menu_share_link, new Runnable() {
                public void run() { listener.onFileShared(first); }
            });
            addItem(R.string.menu_rename, new Runnable() {
                public void run() { listener.onFileSelected(first); }
            });
            // The label follows collected when the rows are built, and the action reads collected
            // again at tap time.
            addItem(first.collected ? R.string.menu_remove_favorite : R.string.menu_add_favorite, new Runnable() {
                public void run() {
                    if (first.collected) listener.onFileSynced(first);
                    else listener.onFileDownloaded(first);
                }
            });
            addItem(R.string.menu_comment, new Runnable() {
                public void run() { listener.onFileLocked(first); }
            });
            if (!first.isDir) addItem(R.string.menu_history_version, new Runnable() {
                public void run() { listener.onFileRenamed(first); }
            });
            if (first.authable) {
                addItem(R.string.menu_privilege, new Runnable() {
                    public void run() { listener.onFileFavorited(first); }
                });
                addItem(R.string.menu_cancel_privilege, new Runnable() {
                    public void run() { listener.onFileMoved(first); }
                });
            }
            addItem(R.string.menu_properties, new Runnable() {
                public void run() { listener.onFileOpened(first); }
            });
        }
        addItem(R.string.delete, new Runnable() {
            // Passes a new ArrayList copy, so the listener can change it without touching the list
            // the rows were built from.
            public void run() { listener.onFilesChecked(new ArrayList<FileEntity>(files)); }
        });
    }

    /** Builds the rows for one history version. */
    public void setHistoryVersion(final BookmarkManager version) {
        // Version rows replace any file rows. isMilestone picks the third label and decides
        // whether the unmark row is added, so a milestone gets four rows and any other version
        // gets three.
        removeAllViews();
        addItem(R.string.menu_download, new Runnable() {
            public void run() { listener.onFolderSelected(version); }
        });
        addItem(R.string.menu_restore_version, new Runnable() {
            public void run() { listener.onFolderOpened(version); }
        });
        addItem(version.isMilestone() ? R.string.edit_mark_milestone : R.string.mark_milestone, new Runnable() {
            public void run() { listener.onFolderRenamed(version); }
        });
        if (version.isMilestone()) addItem(R.string.menu_unmark_milestone, new Runnable() {
            public void run() { listener.onFolderDownloaded(version); }
        });
    }
}
