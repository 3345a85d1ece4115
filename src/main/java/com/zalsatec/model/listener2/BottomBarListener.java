/*
 * Implementers must supply the show, hide, collect, cancel, download, share, more, delete and
 * refresh callbacks; the defaulted ones can be overridden one at a time. Unless overridden, the
 * select-mode and action defaults pass straight through to the required methods.
 */
package com.zalsatec.model.listener2;

import android.widget.RadioButton;

/** The actions of the bottom bar shown while files are selected by a long press. */
public interface BottomBarListener {
    void onBottomBarShow();

    void onBottomBarHide();

    void onCollection();

    void onCancelCollection();

    void onDownload();

    void onShare();

    void onMore(RadioButton moreButton);

    void onDelete();

    /** An operation changed the listed files. */
    void refreshList();

    // The bars and menus of the collection pages (widget.CollectionBottomView) and the add menu
    // (view.menu.TopRightMenu) report through these. Optional: each falls back on the matching
    // action above, or on nothing where none matches; a listener overrides what its screen offers.
    default void onSelectModeStarted() { onBottomBarShow(); }

    default void onSelectModeFinished() { onBottomBarHide(); }

    default void onCollectAction() { onCollection(); }

    default void onCancelAction() { onCancelCollection(); }

    /**
     * Forwards to onDelete rather than onMore; onMore takes a RadioButton that this method does
     * not have.
     */
    default void onMoreAction() { onDelete(); }

    default void onShareAction() { onShare(); }

    default void onDownloadAction() { onDownload(); }

    /**
     * The comment action has no matching required method, so by default it does nothing.
     */
    default void onCommentAction() { }

    /**
     * The offline refresh and cancel defaults reuse onDownload and onDelete.
     */
    default void onOfflineRefreshAction() { onDownload(); }

    default void onOfflineCancelAction() { onDelete(); }

    /**
     * The upload and create defaults do nothing, so a menu entry whose method is not overridden
     * has no effect.
     */
    default void uploadPicVideo() { }

    default void uploadFile() { }

    default void takePicture() { }

    default void uploadVideo() { }

    default void createFolder() { }

    default void createTemplateFolder() { }

    default void createNote() { }

    default void createTxt() { }

    /**
     * Showing a menu hides the bottom bar and hiding it shows the bar again; overriding only one
     * of this pair leaves those calls unpaired.
     */
    default void onMenuShown() { onBottomBarHide(); }

    default void onMenuHidden() { onBottomBarShow(); }
}
