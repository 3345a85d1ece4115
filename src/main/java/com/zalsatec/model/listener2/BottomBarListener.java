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
}
