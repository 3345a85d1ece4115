/*
 * Pager adapter for the disk photo preview that keeps its own list of FileEntity items. Each page
 * inflates an image layout and hands the widget's header and footer to its ZoomImageView. It then
 * starts ImageLoader with the file's path, hash and rev and gives the retry button a
 * RefreshButtonClickListener. getItemPosition makes every data change rebuild the pages, and no
 * pager state is saved or restored.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalsatec.R;
import com.zalsatec.image.loader.ImageLoader;
import com.zalsatec.models.FileEntity;

import java.util.ArrayList;
import java.util.List;

public class DiskPreviewPhotoWidget$ImagePagerAdapter extends PagerAdapter {
    final DiskPreviewPhotoWidget widget;
    /**
     * Filled by setFiles; the widget also reads it directly by index to find the current file.
     */
    ArrayList files = new ArrayList();
    Context context = null;

    public DiskPreviewPhotoWidget$ImagePagerAdapter(DiskPreviewPhotoWidget widget, Context context) {
        super();
        this.widget = widget;
        this.context = context;
    }

    /**
     * For each entry in f, removes the first item with an equal path and ignores entries with no
     * match; e.g. files a, b, c and f holding b leave a, c. It does not call notifyDataSetChanged.
     */
    public void removeFiles(List f) {
        for (Object temp : f) {
            FileEntity file = (FileEntity) temp;
            int size = this.files.size();
            for (int i = 0; i < size; i++) {
                FileEntity e = (FileEntity) this.files.get(i);
                if (e.path.equals(file.path)) {
                    // The break is needed because removal shifts the later items down and leaves
                    // size stale.
                    this.files.remove(i);
                    break;
                }
            }
        }
    }

    public void setFiles(List f) {
        // Copies the entries, so later changes to the caller's list do not reach the pager.
        this.files.clear();
        this.files.addAll(f);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the layout that instantiateItem added and returned for this position.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    // POSITION_NONE: pages are recreated whenever the data set changes
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileEntity file = (FileEntity) this.files.get(position);
        // Inflated without a parent and only added to container at the end, after loading has
        // started.
        View imageLayout = View.inflate(this.context, R.layout.item_pager_image, null);
        ZoomImageView image = (ZoomImageView) imageLayout.findViewById(R.id.image);
        Button btnRefresh = (Button) imageLayout.findViewById(R.id.refresh_loading);
        LinearLayout linearLayout_refresh = (LinearLayout) imageLayout.findViewById(R.id.refresh_linearlayout);
        FrameLayout spinner = (FrameLayout) imageLayout.findViewById(R.id.loading);
        image.setHeader(this.widget.header);
        image.setFooter(this.widget.footer);
        ImageLoader.loadImage(this.context, file.path, file.hash, file.rev, spinner, image, linearLayout_refresh);
        btnRefresh.setOnClickListener(new RefreshButtonClickListener(this, spinner, linearLayout_refresh, file, image));
        container.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // The page key is the page view itself, as returned by instantiateItem.
        return v.equals(o);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means there is no adapter state to keep, which matches the empty
        // restoreState.
        return null;
    }
}
