/*
 * Shows a list of FileEntity results in two-line rows built in code. The adapter keeps the
 * caller's list itself, so the caller's later changes appear after notifyDataSetChanged. getFiles
 * hands out a copy that can be changed without touching what is shown.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.model.FileEntity;

import java.util.ArrayList;
import java.util.List;

/** The files found by the search of all spaces: name, then folder and size. Shows the given list. */
public class SearchResultAdapter extends BaseAdapter {
    private final Context context;
    private final List<FileEntity> files;

    public SearchResultAdapter(Context context, List<FileEntity> files) {
        this.context = context;
        this.files = files;
    }

    public ArrayList<FileEntity> getFiles() { return new ArrayList<FileEntity>(files); }

    @Override
    public int getCount() { return files.size(); }

    @Override
    public Object getItem(int position) { return files.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and the code below relies on child 0 being the name and
        // child 1 the info line.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(32, 20, 32, 20);
            TextView name = new TextView(context);
            name.setTextColor(Color.rgb(33, 33, 33));
            row.addView(name);
            TextView info = new TextView(context);
            info.setTextColor(Color.rgb(117, 117, 117));
            row.addView(info);
        }
        // A folder shows only its parentPath. A file adds two spaces and its sizeText, so
        // parentPath "/docs" with sizeText "2 MB" gives "/docs  2 MB".
        FileEntity f = files.get(position);
        ((TextView) row.getChildAt(0)).setText(f.name);
        ((TextView) row.getChildAt(1)).setText(f.parentPath + (f.isDir ? "" : "  " + f.sizeText));
        return row;
    }
}
