/*
 * Builds a full-screen photo preview over a list of Favorite items. It inflates the pager layout,
 * binds a FavoritePagerAdapter to the list and opens at the given index. It wires the back,
 * download, collection, delete, share and property buttons to listener objects that each receive
 * this widget. Page changes go through CollectionPreviewPhotoWidget$photochange, which updates
 * currentIndex, currentFavorite and the labels. showPreview posts ShowPreviewRunnable to the UI
 * thread.
 */
package com.zalsatec.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.models.Favorite;
import com.zalsatec.ui.MainActivity;
import com.zalsatec.ui.fragment.CollectionFragment;

import java.util.ArrayList;
import java.util.List;

public class CollectionPreviewPhotoWidget {
    LinearLayout footer;
    CollectionFragment fragment = null;
    /**
     * The caller's list object itself; photochange reads it by page index, so its order must match
     * the pager's pages.
     */
    ArrayList favorites;
    TextView indexView;
    TextView nameView;
    public FavoritePagerAdapter pagerAdapter = null;
    MyViewPager pager;
    View rootView = null;
    Favorite currentFavorite = null;
    int currentIndex = 0;
    FrameLayout header = null;
    MainActivity activity = null;

    public CollectionPreviewPhotoWidget(MainActivity activity, CollectionFragment fragment, ArrayList favorites, int index) {
        this.fragment = fragment;
        this.activity = activity;
        this.favorites = favorites;
        this.rootView = View.inflate(activity, R.layout.ac_image_pager, null);
        this.footer = (LinearLayout) this.rootView.findViewById(R.id.bar);
        this.header = (FrameLayout) this.rootView.findViewById(R.id.preview_header);
        this.nameView = (TextView) this.rootView.findViewById(R.id.photo_name);
        this.indexView = (TextView) this.rootView.findViewById(R.id.photo_index);
        this.pager = (MyViewPager) this.rootView.findViewById(R.id.pager);
        this.pagerAdapter = new FavoritePagerAdapter(this, this.favorites);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setHeader(this.header);
        this.pager.setFooter(this.footer);
        // The page listener is attached only after this, so this first selection is not reported;
        // the constructor sets currentFavorite and the labels itself.
        this.pager.setCurrentItem(index);
        if (this.favorites.size() >= index) {
            this.currentFavorite = (Favorite) this.favorites.get(index);
        }
        this.pager.setOnPageChangeListener(new CollectionPreviewPhotoWidget$photochange(this));
        this.pager.startAutoScroll();
        this.rootView.findViewById(R.id.preview_back).setOnClickListener(new PreviewBackListener(this));
        this.rootView.findViewById(R.id.photo_file_download).setOnClickListener(new PreviewDownloadListener(this));
        this.rootView.findViewById(R.id.photo_file_collection).setOnClickListener(new PreviewCollectionListener(this));
        this.rootView.findViewById(R.id.photo_file_delete).setOnClickListener(new PreviewDeleteListener(this));
        this.rootView.findViewById(R.id.photo_file_share).setOnClickListener(new PreviewShareListener(this));
        this.rootView.findViewById(R.id.photo_file_property).setOnClickListener(new PreviewPropertyListener(this));
        this.nameView.setText(this.currentFavorite.getName());
        // One-based label, e.g. index 0 of 4 favorites shows 1/4.
        this.indexView.setText(String.valueOf(index + 1) + "/" + String.valueOf(this.favorites.size()));
    }

    public void showPreview() {
        this.activity.runOnUiThread(new ShowPreviewRunnable(this));
    }

    public void updateFavorites(List favorites) {
        // Only the adapter gets the new list; the favorites field keeps the constructor's list,
        // which photochange still reads.
        this.pagerAdapter.updateFavorites(favorites);
    }

    public View getPreviewView() {
        return this.rootView;
    }
}
