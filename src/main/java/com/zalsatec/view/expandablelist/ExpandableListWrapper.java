/*
 * Tracks a single open row by position in lastOpen and applies it on every bind. Toggle taps
 * change it through setOpen, which also copies it into the innermost ExpandableBaseAdapter and
 * refreshes the list.
 */
package com.zalsatec.view.expandablelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.zalsatec.R;

/**
 * Wraps a list adapter whose rows hold a toggle (R.id.expandable_toggle_button) and an action
 * area (R.id.expandable): a tap on the toggle opens that row's area and closes the one open before.
 */
public class ExpandableListWrapper extends BaseAdapterWrapper {
    /**
     * Stores a position, not an item: after rows are removed or moved, the open area stays at the
     * same index.
     */
    private int lastOpen = -1;

    public ExpandableListWrapper(ListAdapter adapter) {
        super(adapter);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrappedAdapter.getView(position, convertView, parent);
        View area = row.findViewById(R.id.expandable);
        // Set on every bind, since a recycled row may still show another row's open area.
        if (area != null) area.setVisibility(position == lastOpen ? View.VISIBLE : View.GONE);
        View toggle = row.findViewById(R.id.expandable_toggle_button);
        if (toggle != null) {
            // Tapping the open row's toggle closes it; tapping any other toggle moves the opening
            // to that row.
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { setOpen(lastOpen == position ? -1 : position); }
            });
        }
        return row;
    }

    private void setOpen(int position) {
        lastOpen = position;
        // Walks through nested wrappers to reach the adapter that holds the rows.
        ListAdapter inner = wrappedAdapter;
        while (inner instanceof BaseAdapterWrapper) inner = ((BaseAdapterWrapper) inner).wrappedAdapter;
        if (inner instanceof ExpandableBaseAdapter) ((ExpandableBaseAdapter) inner).expandedPosition = position;
        notifyDataSetChanged();
    }

    public void collapseLastOpen() {
        if (lastOpen != -1) setOpen(-1);
    }

    public void clearSlide() { collapseLastOpen(); }
}
