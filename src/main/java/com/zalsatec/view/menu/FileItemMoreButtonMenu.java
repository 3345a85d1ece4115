/*
 * Adds nothing to FileListMoreMenu: the rows, listener calls and show and hide reporting all come
 * from it.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;

/** The "more" actions opened from one row's more button: the same rows as FileListMoreMenu. */
public class FileItemMoreButtonMenu extends FileListMoreMenu {
    public FileItemMoreButtonMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
