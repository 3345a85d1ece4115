/*
 * Shows one page of a shared item list by offsetting every position by page * 8, so several
 * adapters over one list split it into pages of eight. Each cell is inflated or reused and gets
 * the item's title and top icon. Its button reports the item to the listener.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.PullDownMenuItem;

import java.util.List;

/** One page (8 items) of an operation menu's grid; a tapped item is reported. */
public class MenuGridAdapter extends BaseAdapter {
    private static final int PAGE_SIZE = 8;
    private final Context context;
    private final List<PullDownMenuItem> items;
    private final int first;
    private OnMenuItemClickListener listener;

    public MenuGridAdapter(Context context, List<PullDownMenuItem> items, int page) {
        this.context = context;
        this.items = items;
        this.first = page * PAGE_SIZE;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) { this.listener = l; }

    @Override
    public int getCount() { return Math.max(0, Math.min(PAGE_SIZE, items.size() - first)); }

    @Override
    public Object getItem(int position) { return items.get(first + position); }

    @Override
    public long getItemId(int position) { return first + position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : View.inflate(context, R.layout.layout_filelist_button_gradview_item, null);
        final PullDownMenuItem item = items.get(first + position);
        TextView button = (TextView) cell.findViewById(R.id.tv_file_list_button);
        button.setText(item.title);
        button.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
        // The listener is read at tap time, so one set after the cells are drawn still receives
        // the clicks.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { if (listener != null) listener.onClick(item); }
        });
        return cell;
    }

    public interface OnMenuItemClickListener {
        void onClick(PullDownMenuItem item);
    }
}
