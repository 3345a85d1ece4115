/*
 * Renders each ShareAppInfo as one centered TextView with the app's icon drawn above its label;
 * the caller's list is used directly, not copied.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatec.model.ShareAppInfo;

import java.util.List;

/** The apps a link can be sent with: icon over label. */
public class ShareAppAdapter extends BaseAdapter {
    private final Context context;
    private final List<ShareAppInfo> apps;

    public ShareAppAdapter(Context context, List<ShareAppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() { return apps.size(); }

    @Override
    public Object getItem(int position) { return apps.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView != null ? (TextView) convertView : new TextView(context);
        ShareAppInfo app = apps.get(position);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(8, 16, 8, 16);
        cell.setText(app.getLabel());
        // A drawable passed to setCompoundDrawables needs bounds, so the icon is sized to 96 by 96
        // pixels first; a null icon leaves the top slot empty.
        if (app.getIcon() != null) app.getIcon().setBounds(0, 0, 96, 96);
        cell.setCompoundDrawables(null, app.getIcon(), null, null);
        return cell;
    }
}
