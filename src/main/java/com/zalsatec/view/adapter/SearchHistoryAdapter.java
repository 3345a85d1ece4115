/*
 * Keeps an in-memory list of past search words for a list view. It is filled from the
 * SearchHistory singleton when built, changed by addKeyword and clearHistory, and written back
 * only by release.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatec.util.SearchHistory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The search words used before, newest first; release saves them. */
public class SearchHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<SearchHistory.SearchHistoryItem> items = new ArrayList<SearchHistory.SearchHistoryItem>();

    public SearchHistoryAdapter(Context context) {
        this.context = context;
        // The singleton fills this adapter's own list; later edits stay in memory until release
        // saves them.
        SearchHistory.getInstance().loadHistory(items);
    }

    /** Puts the word on top, once. */
    public void addKeyword(String keyword) {
        // Null, empty and all-space words are ignored; any other word is stored untrimmed.
        if (keyword == null || keyword.trim().length() == 0) return;
        // Drops an earlier copy by exact, case-sensitive match, so searching "cat", "dog", then
        // "cat" leaves the list as cat, dog.
        for (Iterator<SearchHistory.SearchHistoryItem> it = items.iterator(); it.hasNext(); )
            if (it.next().key.equals(keyword)) it.remove();
        SearchHistory.SearchHistoryItem item = new SearchHistory.SearchHistoryItem();
        item.key = keyword;
        item.timestamp = System.currentTimeMillis();
        // Unlike clearHistory, this does not call notifyDataSetChanged, so the screen must refresh
        // the list itself.
        items.add(0, item);
    }

    public void addHistory(String keyword) { addKeyword(keyword); }

    public void clearHistory() {
        items.clear();
        SearchHistory.getInstance().clearHistory();
        notifyDataSetChanged();
    }

    public void release() { SearchHistory.getInstance().saveHistory(items); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView != null ? (TextView) convertView : new TextView(context);
        // Padding is in pixels and is set again on every bind.
        row.setPadding(32, 24, 32, 24);
        row.setText(items.get(position).key);
        return row;
    }
}
