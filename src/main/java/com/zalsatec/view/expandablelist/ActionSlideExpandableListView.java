/*
 * A ListView that places any adapter given to it inside an ExpandableListWrapper and adds click
 * handling for a set of action view ids in each row. On a tap, the open action area is collapsed
 * first, and then the listener gets the row, the tapped view and its position.
 */
package com.zalsatec.view.expandablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsatec.R;

/** A list whose rows open an action area; a tap on an action is reported with its row. */
public class ActionSlideExpandableListView extends ListView {
    private static final int[] ACTION_IDS = {R.id.folder_show_bottom_download, R.id.folder_show_bottom_collection,
            R.id.folder_show_bottom_delete, R.id.folder_show_bottom_share, R.id.folder_show_bottom_comment,
            R.id.folder_show_bottom_open, R.id.folder_show_bottom_updateoffline, R.id.folder_show_bottom_canceloffline};
    /**
     * Both fields point to the same wrapper, made anew by each setAdapter call; they are null
     * before the first one.
     */
    public ExpandableListWrapper expandableAdapter;
    public ExpandableListWrapper slideAdapter;
    private OnSlideActionListener slideListener;
    /**
     * Read while rows are being bound, so changing the ids after setAdapter affects only rows
     * bound from then on.
     */
    private int[] actionIds = ACTION_IDS;

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ids name the row's action views; none given means the default set. */
    public void setSlideActionListener(OnSlideActionListener listener, int... ids) {
        this.slideListener = listener;
        // An empty call keeps whichever ids were set last; these are the defaults only if none
        // were ever given.
        if (ids.length > 0) this.actionIds = ids;
    }

    /** The ids name the row's action views; none given means the default set. */
    public void setOnSlideActionListener(OnSlideActionListener listener, int... ids) {
        this.slideListener = listener;
        if (ids.length > 0) this.actionIds = ids;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter must not be null, because the wrapper registers an observer on it at once.
        expandableAdapter = slideAdapter = new ExpandableListWrapper(adapter) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View row = super.getView(position, convertView, parent);
                for (int id : actionIds) {
                    View action = row.findViewById(id);
                    // A row may hold only some of the actions; ids it lacks are skipped.
                    if (action == null) continue;
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The open area closes on every action tap, whether or not a listener
                            // is set.
                            collapseLastOpen();
                            if (slideListener != null) slideListener.onSlideAction(row, v, position);
                        }
                    });
                }
                return row;
            }
        };
        super.setAdapter(expandableAdapter);
    }

    public interface OnSlideActionListener {
        void onSlideAction(View itemView, View action, int position);
    }

    public interface SlideActionListener extends OnSlideActionListener {
    }
}
