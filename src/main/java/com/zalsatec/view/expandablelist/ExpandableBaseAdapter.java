package com.zalsatec.view.expandablelist;

import android.widget.BaseAdapter;

/** A list adapter whose rows hold an action area that opens under one row at a time. */
public abstract class ExpandableBaseAdapter extends BaseAdapter {
    /** The row whose action area is open, or -1; kept by ExpandableListWrapper. */
    public int expandedPosition = -1;
}
