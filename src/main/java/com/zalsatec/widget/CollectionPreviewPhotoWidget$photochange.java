/*
 * Keeps the preview widget's current index, its current favorite and the name and position labels
 * in step with the page the ViewPager selects; the two scroll callbacks do nothing.
 */
package com.zalsatec.widget;

import android.support.v4.view.ViewPager;

import com.zalsatec.models.Favorite;

public class CollectionPreviewPhotoWidget$photochange implements ViewPager.OnPageChangeListener {
    final CollectionPreviewPhotoWidget widget;

    public CollectionPreviewPhotoWidget$photochange(CollectionPreviewPhotoWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        // Writes the widget's package-private fields directly; the position label is one-based, so
        // index 2 of 5 favorites shows 3/5.
        this.widget.currentIndex = index;
        this.widget.currentFavorite = (Favorite) this.widget.favorites.get(index);
        this.widget.nameView.setText(this.widget.currentFavorite.getName());
        this.widget.indexView.setText(String.valueOf(index + 1) + "/" + String.valueOf(this.widget.favorites.size()));
    }
}
