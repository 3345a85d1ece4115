/*
 * Offers three link actions for one file and passes that file to the matching LinkActionListener
 * method, hiding the menu first. Call setCreateLinkInfo before the menu is shown: each action
 * reads the field only when tapped and passes null if none was set.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;

import com.zalsatec.R;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.listener2.LinkActionListener;

/** Asks which link to make for a file: a common link, a security link, or the file's old links. */
public class CreateLinkMenu extends BottomSheetMenu {
    private LinkActionListener listener;
    private FileEntity file;

    public CreateLinkMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        addItem(R.string.link_menu_common, new Runnable() {
            public void run() { if (listener != null) listener.onCreateCommonLink(file); }
        });
        addItem(R.string.link_menu_security, new Runnable() {
            public void run() { if (listener != null) listener.onCreateSecurityLink(file); }
        });
        addItem(R.string.link_menu_history, new Runnable() {
            public void run() { if (listener != null) listener.onHistoryLink(file); }
        });
    }

    public void setOnShareLinkListener(LinkActionListener l) {
        this.listener = l;
    }

    /**
     * Replaces the file that the next tap acts on.
     */
    public void setCreateLinkInfo(FileEntity file) {
        this.file = file;
    }
}
