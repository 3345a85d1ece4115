/*
 * Builds one row for each entry of SPACES and reports a tap to the listener set with
 * setOnButtonClickListener, passing the row itself, whose id is that space's id.
 */
package com.zalsatec.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zalsatec.R;

/** Switches the file list between the spaces; the tapped row is handed on with its space id. */
public class ChangeSpacePullDownMenu extends BottomSheetMenu {
    /**
     * Each pair is {view id, text}: the text labels the row and the id is set on it.
     */
    private static final int[][] SPACES = {{R.id.normal_menu_disk, R.string.space_menu_disk},
            {R.id.normal_menu_personalfile, R.string.space_menu_personalfile},
            {R.id.normal_menu_personalshare, R.string.space_menu_personalshare},
            {R.id.normal_menu_receivedshare, R.string.space_menu_receivedshare}};
    private View.OnClickListener listener;

    public ChangeSpacePullDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int[] space : SPACES) {
            // A one-element array lets the action refer to the row that this same addItem call
            // returns; the listener is read at tap time, so it may be set after construction.
            final View[] row = new View[1];
            row[0] = addItem(space[1], new Runnable() {
                public void run() { if (listener != null) listener.onClick(row[0]); }
            });
            row[0].setId(space[0]);
        }
    }

    public void setOnButtonClickListener(View.OnClickListener l) {
        this.listener = l;
    }
}
