/*
 * Renders each Album as a row built in code, with a square cover and the album's name and file
 * count, and reuses rows the list hands back. The adapter keeps the caller's list itself, so
 * setAlbums and clear change that same list. Neither calls notifyDataSetChanged.
 */
package com.zalsatec.view.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.util.image.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The albums of the device (one per folder of pictures): cover, name and count. */
public class AlbumAdapter extends BaseAdapter {
    /**
     * Cover side in pixels, used both for the ImageView size and for the size requested from
     * ImageLoader.
     */
    private static final int COVER = 160;
    private final Context context;
    private final List<Album> albums;

    /** The adapter shows the very list it is given; setAlbums refills that list. */
    public AlbumAdapter(Context context, List<Album> albums) {
        this.context = context;
        this.albums = albums;
    }

    public Album getAlbum(int position) { return albums.get(position); }

    public void setAlbums(List<Album> list) {
        albums.clear();
        albums.addAll(list);
    }

    public void clear() { albums.clear(); }

    @Override
    public int getCount() { return albums.size(); }

    @Override
    public Object getItem(int position) { return albums.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are built only in this method, so a recycled row is expected to hold the cover at
        // child 0 and the name at child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(16, 8, 16, 8);
            ImageView cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(cover, new LinearLayout.LayoutParams(COVER, COVER));
            TextView name = new TextView(context);
            name.setPadding(24, 0, 0, 0);
            row.addView(name);
        }
        Album album = albums.get(position);
        // The cover is the album's first file; an empty album triggers no image load.
        if (!album.getFiles().isEmpty())
            ImageLoader.loadImageSized(context, album.getFiles().get(0).path, COVER, COVER, (ImageView) row.getChildAt(0));
        ((TextView) row.getChildAt(1)).setText(album.getName() + " (" + album.getFiles().size() + ")");
        return row;
    }

    /**
     * Name, folder path and files start as empty strings and an empty list.
     */
    public static class Album implements Serializable {
        private String name = "", path = "";
        private List<MediaGridAdapter.MediaFile> files = new ArrayList<MediaGridAdapter.MediaFile>();

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getPath() { return path; }

        public void setPath(String path) { this.path = path; }

        public List<MediaGridAdapter.MediaFile> getFiles() { return files; }

        public void setFiles(List<MediaGridAdapter.MediaFile> files) { this.files = files; }
    }
}
