/*
 * Delegates every adapter call to the wrapped ListAdapter, so subclasses can change getView alone.
 * An observer registered on the wrapped adapter in the constructor turns its change and
 * invalidation notices into the wrapper's own. A list attached to the wrapper therefore refreshes
 * when the inner data changes.
 */
package com.zalsatec.view.expandablelist;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/** Hands every call on to the wrapped adapter and passes its data changes on. */
public class BaseAdapterWrapper extends BaseAdapter {
    protected final ListAdapter wrappedAdapter;

    public BaseAdapterWrapper(ListAdapter adapter) {
        this.wrappedAdapter = adapter;
        // The adapter must not be null. The observer is never unregistered, so each wrapper stays
        // attached for as long as the inner adapter lives.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { notifyDataSetChanged(); }

            @Override
            public void onInvalidated() { notifyDataSetInvalidated(); }
        });
    }

    public ListAdapter getAdapter() { return wrappedAdapter; }

    @Override
    public int getCount() { return wrappedAdapter.getCount(); }

    @Override
    public Object getItem(int position) { return wrappedAdapter.getItem(position); }

    @Override
    public long getItemId(int position) { return wrappedAdapter.getItemId(position); }

    @Override
    public boolean hasStableIds() { return wrappedAdapter.hasStableIds(); }

    /**
     * Forwarding view types keeps the list from handing one type's recycled view to a row of
     * another type.
     */
    @Override
    public int getItemViewType(int position) { return wrappedAdapter.getItemViewType(position); }

    @Override
    public int getViewTypeCount() { return wrappedAdapter.getViewTypeCount(); }

    @Override
    public boolean isEnabled(int position) { return wrappedAdapter.isEnabled(position); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrappedAdapter.getView(position, convertView, parent);
    }
}
