/*
 * Backs the offline-files list with its own copy of the CacheManager rows. Selection lives on the
 * rows themselves: it is read everywhere as "checked or selected", and selectAll writes both
 * flags. selectMode switches each row between a check box and the expand toggle that
 * ExpandableListWrapper uses to open the action area. None of the list-changing methods call
 * notifyDataSetChanged, so the screen must refresh after setItems, selectAll or any removal.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.model.CacheManager;
import com.zalsatec.view.expandablelist.ExpandableBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline files: name, size and time of the local copy, a check box in select mode, and an
 * action area (open, update, cancel offline). A file is selected when its "checked" or "selected" flag is set (the pages use either).
 */
public class OfflineFileAdapter extends ExpandableBaseAdapter {
    private final Context context;
    /**
     * Owned by the adapter and filled by copying in setItems. getItems hands out this same list,
     * so changes made through it show on the next refresh.
     */
    private final List<CacheManager> items = new ArrayList<CacheManager>();
    public boolean selectMode = false;

    public OfflineFileAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<CacheManager> list) {
        items.clear();
        items.addAll(list);
    }

    public List<CacheManager> getItems() { return items; }

    public ArrayList<CacheManager> getSelectedItems() {
        ArrayList<CacheManager> selected = new ArrayList<CacheManager>();
        for (CacheManager f : items) if (f.checked || f.selected) selected.add(f);
        return selected;
    }

    public ArrayList<CacheManager> getCheckedItems() { return getSelectedItems(); }

    public int getSelectedCount() { return getSelectedItems().size(); }

    /**
     * An empty list is never "all selected", so a select-all control stays unchecked when there
     * are no files.
     */
    public boolean isAllSelected() { return !items.isEmpty() && getSelectedCount() == items.size(); }

    public void selectAll(boolean select) {
        for (CacheManager f : items) f.checked = f.selected = select;
    }

    public boolean hasFolderSelected() {
        // A row counts as a folder if any one of its three folder flags is set.
        for (CacheManager f : items) if ((f.checked || f.selected) && (f.isDir || f.isFolder || f.folder)) return true;
        return false;
    }

    public boolean containsFolder() { return hasFolderSelected(); }

    /**
     * ArrayList.remove(int) shifts later rows down and throws IndexOutOfBoundsException for a
     * position outside 0 to size - 1.
     */
    public void removeAt(int position) { items.remove(position); }

    public void removeItemAt(int position) { items.remove(position); }

    /**
     * Removes the first row equal to the given one by CacheManager's equals; nothing happens if
     * none matches.
     */
    public void removeItem(CacheManager file) { items.remove(file); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : View.inflate(context, R.layout.layout_offline_item, null);
        // The info line is the formatted byte count, two spaces, then offlineTime exactly as
        // stored.
        CacheManager file = items.get(position);
        ((TextView) row.findViewById(R.id.name)).setText(file.name);
        ((TextView) row.findViewById(R.id.info)).setText(Formatter.formatFileSize(context, file.bytes) + "  " + file.offlineTime);
        CheckBox box = (CheckBox) row.findViewById(R.id.select_checkbox);
        // In select mode the check box shows and the toggle hides, so no action area can be opened
        // while files are being chosen.
        box.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        box.setChecked(file.checked || file.selected);
        row.findViewById(R.id.expandable_toggle_button).setVisibility(selectMode ? View.GONE : View.VISIBLE);
        return row;
    }
}
