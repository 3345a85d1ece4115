/*
 * Holds SelectableFile items in its own list and draws each as a cell built in code: an image
 * filled by the given ThumbnailBinder and a check box in the top-right. Selection lives on the
 * items in their selected field, so select-all and the count methods just walk the list. Several
 * methods are alternate names for one operation. List changes do not redraw the grid; only a
 * check-box tap calls notifyDataSetChanged.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalsatec.model.FavoriteFile;
import com.zalsatec.model.FileEntity;
import com.zalsatec.model.SelectableFile;
import com.zalsatec.util.FileTypeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The grid of pictures and videos in the pickers and the recent-image screen: square cells whose
 * thumbnail the screen binds, with a check box while checking is on. A file counts as selected
 * by its "selected" flag; a tap on the check box is reported to the screen, which flips it.
 */
public class MediaGridAdapter extends BaseAdapter {
    /**
     * The names share two values: 0 means multiple choice and 1 single choice, whichever name a
     * caller uses. Only CHOICE_SINGLE is tested here.
     */
    public static final int CHOICE_MULTIPLE = 0, CHOICE_TYPE_DEFAULT = 0;
    public static final int CHOICE_SINGLE = 1, SINGLE_CHOICE = 1, CHOICE_TYPE_PICK = 1;
    private final Context context;
    private final ThumbnailBinder binder;
    private final List<SelectableFile> items = new ArrayList<SelectableFile>();
    private OnItemCheckListener listener;
    /**
     * Check boxes show only when this is on and the choice type is not single.
     */
    private boolean checkable;
    private int choiceType = CHOICE_MULTIPLE;

    public MediaGridAdapter(Context context, ThumbnailBinder binder) {
        this.context = context;
        this.binder = binder;
    }

    public void setListener(OnItemCheckListener l) { this.listener = l; }

    public void setOnCheckItemListener(OnItemCheckListener l) { this.listener = l; }

    public void setCheckable(boolean checkable) { this.checkable = checkable; }

    public void setSelectionMode(boolean on) { this.checkable = on; }

    public void setChoiceType(int type) { this.choiceType = type; }

    /**
     * A null collection just empties the grid.
     */
    public void setFiles(Collection<? extends SelectableFile> files) {
        items.clear();
        if (files != null) items.addAll(files);
    }

    public void add(SelectableFile item) { items.add(item); }

    public void addItems(Collection<? extends SelectableFile> more) { items.addAll(more); }

    public void clear() { items.clear(); }

    /** Drops the items whose file is one of these (same path). */
    public void removeFiles(List<FileEntity> files) {
        // An item whose getFile() is not a FavoriteFile is always kept, whatever its path. The
        // check costs items times files comparisons.
        for (Iterator<SelectableFile> it = items.iterator(); it.hasNext(); ) {
            Serializable f = it.next().getFile();
            if (!(f instanceof FavoriteFile)) continue;
            for (FileEntity e : files) {
                if (e.path.equals(((FavoriteFile) f).path)) {
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // break ends the scan at the first match.
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Returns the live list, so changes made through it reach the grid directly.
     */
    public List<SelectableFile> getItems() { return items; }

    public List<SelectableFile> getFiles() { return items; }

    public SelectableFile getFile(int position) { return items.get(position); }

    public SelectableFile getFileAt(int position) { return items.get(position); }

    public SelectableFile getFileItem(int position) { return items.get(position); }

    public void setAllSelected(boolean selected) {
        for (SelectableFile f : items) f.selected = selected;
    }

    public void setAllChecked(boolean checked) { setAllSelected(checked); }

    /**
     * Builds a new list on every call, so getSelectedCount and getCheckedCount walk all items each
     * time.
     */
    public List<SelectableFile> getSelectedItems() {
        List<SelectableFile> selected = new ArrayList<SelectableFile>();
        for (SelectableFile f : items) if (f.selected) selected.add(f);
        return selected;
    }

    public List<SelectableFile> getSelectedFiles() { return getSelectedItems(); }

    public int getSelectedCount() { return getSelectedItems().size(); }

    public int getCheckedCount() { return getSelectedCount(); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) { return items.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FrameLayout cell = (FrameLayout) convertView;
        if (cell == null) {
            // A new cell is a quarter of the parent's width tall, so a 1080 px grid gives 270 px
            // cells. Before layout the width is 0 and the height falls back to wrap content.
            // Reused cells keep the height they were created with.
            int side = parent.getWidth() > 0 ? parent.getWidth() / 4 : AbsListView.LayoutParams.WRAP_CONTENT;
            cell = new FrameLayout(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, side));
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
            CheckBox box = new CheckBox(context);
            // The box is kept non-focusable so the grid's own item clicks still reach the cell.
            box.setFocusable(false);
            cell.addView(box, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        }
        final SelectableFile item = items.get(position);
        binder.bind(item, (ImageView) cell.getChildAt(0));
        CheckBox box = (CheckBox) cell.getChildAt(1);
        box.setVisibility(checkable && choiceType != CHOICE_SINGLE ? View.VISIBLE : View.GONE);
        box.setChecked(item.selected);
        // A fresh listener on each bind captures this position and item, so a recycled box reports
        // the item it now shows.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the screen decides what a tap does; without one the adapter
                // flips the flag itself. Either way the grid then redraws.
                if (listener != null) listener.checkItem(position, item);
                else item.selected = !item.selected;
                notifyDataSetChanged();
            }
        });
        return cell;
    }

    /** A local picture or video: its path and its MediaStore media type. */
    public static class MediaItem extends SelectableFile {
        public final int mediaType;

        public MediaItem(String path, int mediaType) {
            this.path = path;
            this.mediaType = mediaType;
        }

        /** A file of the cloud (a FavoriteFile) shown in the grid. */
        public MediaItem(Serializable file, int mediaType) {
            setFile(file);
            if (file instanceof FavoriteFile) this.path = ((FavoriteFile) file).path;
            this.mediaType = mediaType;
        }

        /**
         * Type 1 counts as an image, as does type 0 with an image path by FileTypeUtils. isVideo
         * applies the same rule with type 3.
         */
        public boolean isImage() { return mediaType == 1 || (mediaType == 0 && FileTypeUtils.isImage(path)); }

        public boolean isVideo() { return mediaType == 3 || (mediaType == 0 && FileTypeUtils.isVideo(path)); }
    }

    public static class MediaFile extends MediaItem {
        public MediaFile(String path, int mediaType) {
            super(path, mediaType);
        }
    }

    /** Puts an item's thumbnail in a cell. */
    public static abstract class ThumbnailBinder {
        public abstract void bind(SelectableFile item, ImageView imageView);
    }

    /** The pickers' form of ThumbnailBinder: a screen overrides one of the two methods. */
    public static abstract class ThumbnailCallback extends ThumbnailBinder {
        @Override
        public void bind(SelectableFile item, ImageView imageView) { loadThumbnail(item, imageView); }

        /**
         * The chain bind → loadThumbnail → displayThumbnail lets a subclass override either step.
         * With neither overridden, the cell's image is cleared.
         */
        public void loadThumbnail(SelectableFile item, ImageView imageView) { displayThumbnail(item, imageView); }

        public void displayThumbnail(SelectableFile item, ImageView imageView) { imageView.setImageDrawable(null); }
    }

    /** Told when the check box of a cell is tapped. */
    public interface OnItemCheckListener {
        void checkItem(int position, SelectableFile item);
    }

    /**
     * Adds nothing to OnItemCheckListener, so an implementation can be passed to either setter.
     */
    public interface OnCheckItemListener extends OnItemCheckListener {
    }
}
