/*
 * Lays out the picture grid in cells built in code: a FrameLayout holding the image, date label
 * and check box at child indexes 0, 1 and 2. Check state lives on the FileEntry objects in items.
 * A box tap is left to the callback's checkItemListener, while a date tap changes every entry of
 * that day here, refreshes the grid and then calls callBackFunction. Date labels rely on entries
 * of one day lying next to each other in items.
 */
package com.zalsatec.view.adapter.photo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatec.model.FileEntry;
import com.zalsatec.model.listener2.WebCallback;
import com.zalsatec.util.image.ImageLoader;

import java.util.List;

/**
 * The photo upload grid. Each cell shows a picture with its check box; the first picture of a
 * day carries the date. A tap on the box is reported with the row; a tap on the date checks or
 * unchecks the whole day and asks the screen to recount.
 */
public class PhotoGridAdapter extends BaseAdapter {
    private final Context context;
    private final GridView gridView;
    private final WebCallback callback;
    /**
     * Public and replaceable; getView reads it on every call, so call notifyDataSetChanged after
     * swapping it.
     */
    public List<FileEntry> items;

    public PhotoGridAdapter(Context context, List<FileEntry> items, GridView gridView, WebCallback callback) {
        this.context = context;
        this.items = items;
        this.gridView = gridView;
        this.callback = callback;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        // Cells are a quarter of the grid's width tall; before the first layout the width is 0, so
        // 240 pixels is used instead.
        int side = gridView.getWidth() > 0 ? gridView.getWidth() / 4 : 240;
        if (cell == null) {
            cell = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
            TextView date = new TextView(context);
            date.setTextColor(Color.WHITE);
            date.setBackgroundColor(Color.argb(128, 0, 0, 0));
            cell.addView(date, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT));
            CheckBox box = new CheckBox(context);
            // A focusable child in a grid cell would keep the grid from receiving the cell's own
            // item clicks.
            box.setFocusable(false);
            cell.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        }
        cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, side));
        final FileEntry entry = items.get(position);
        ImageLoader.loadImageSized(context, entry.path, side, side, (ImageView) cell.getChildAt(0));
        TextView date = (TextView) cell.getChildAt(1);
        // Compares only with the previous entry's time string: for times A, A, B the labels show
        // at positions 0 and 2.
        boolean firstOfDay = position == 0 || !entry.time.equals(items.get(position - 1).time);
        date.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
        date.setText(entry.time);
        CheckBox box = (CheckBox) cell.getChildAt(2);
        box.setChecked(entry.isChecked());
        // Listeners are set on every bind so that the captured position and entry match the row
        // now shown in a recycled cell.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { callback.checkItemListener(position, entry); }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole day follows the tapped entry: if it was checked, every entry of that
                // day is unchecked, even ones that were not checked.
                boolean check = !entry.isChecked();
                for (FileEntry f : items) {
                    if (f.time.equals(entry.time)) {
                        f.checked = check;
                        f.selected = check;
                    }
                }
                notifyDataSetChanged();
                callback.callBackFunction();
            }
        });
        return cell;
    }
}
