/*
 * Builds the full-screen preview for disk photos. It copies the given FileEntity list into a
 * DiskPreviewPhotoWidget$ImagePagerAdapter, opens the pager at index and wires the back, download,
 * collection, delete, share and property buttons to listener objects holding this widget. The
 * widget is itself the page listener and keeps currentIndex, currentFile and the name and count
 * labels in step with the selected page. showPreview runs DiskShowPreviewRunnable on the UI
 * thread, and updateFiles drops entries from the adapter by path.
 */
package com.zalsatec.widget;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.common.ConfigManager;
import com.zalsatec.models.FileEntity;
import com.zalsatec.ui.MainActivity;
import com.zalsatec.ui.fragment.DiskFragment;

import java.util.ArrayList;
import java.util.List;

public class DiskPreviewPhotoWidget implements ViewPager.OnPageChangeListener {
    LinearLayout footer;
    DiskFragment fragment;
    TextView indexView;
    TextView nameView;
    DiskPreviewPhotoWidget$ImagePagerAdapter pagerAdapter;
    MyViewPager pager;
    View rootView;
    /**
     * The file on the selected page; the constructor and onPageSelected keep it in step with the
     * pager.
     */
    FileEntity currentFile = null;
    int currentIndex = 0;
    FrameLayout header = null;
    MainActivity activity = null;

    public DiskPreviewPhotoWidget(MainActivity activity, DiskFragment fragment, ConfigManager config, ArrayList files, int index) {
        this.fragment = fragment;
        this.activity = activity;
        this.rootView = View.inflate(activity, R.layout.ac_image_pager, null);
        this.footer = (LinearLayout) this.rootView.findViewById(R.id.bar);
        this.header = (FrameLayout) this.rootView.findViewById(R.id.preview_header);
        this.nameView = (TextView) this.rootView.findViewById(R.id.photo_name);
        this.indexView = (TextView) this.rootView.findViewById(R.id.photo_index);
        this.pager = (MyViewPager) this.rootView.findViewById(R.id.pager);
        this.pagerAdapter = new DiskPreviewPhotoWidget$ImagePagerAdapter(this, this.activity);
        // Files are set before setAdapter, so the pager sees the full count on its first query.
        this.pagerAdapter.setFiles(files);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setHeader(this.header);
        this.pager.setFooter(this.footer);
        // The listener is attached only afterwards, so this first selection is not reported; the
        // constructor sets currentFile and the labels itself.
        this.pager.setCurrentItem(index);
        if (files.size() >= index) {
            // Reads the adapter's copy rather than the argument; the two hold the same items at
            // this point.
            this.currentFile = (FileEntity) this.pagerAdapter.files.get(index);
        }
        this.pager.setOnPageChangeListener(this);
        this.pager.startAutoScroll();
        this.rootView.findViewById(R.id.preview_back).setOnClickListener(new DiskPreviewBackListener(this));
        this.rootView.findViewById(R.id.photo_file_download).setOnClickListener(new DiskPreviewDownloadListener(this));
        this.rootView.findViewById(R.id.photo_file_collection).setOnClickListener(new DiskPreviewCollectionListener(this));
        this.rootView.findViewById(R.id.photo_file_delete).setOnClickListener(new DiskPreviewDeleteListener(this));
        this.rootView.findViewById(R.id.photo_file_share).setOnClickListener(new DiskPreviewShareListener(this));
        this.rootView.findViewById(R.id.photo_file_property).setOnClickListener(new DiskPreviewPropertyListener(this));
        this.nameView.setText(this.currentFile.name);
        this.indexView.setText(String.valueOf(index + 1) + "/" + String.valueOf(this.pagerAdapter.getCount()));
    }

    public void showPreview() {
        this.activity.runOnUiThread(new DiskShowPreviewRunnable(this));
    }

    public void updateFiles(List temp) {
        // Removes entries by path only; currentIndex, currentFile and the labels stay as they
        // were, and the adapter is not notified here.
        this.pagerAdapter.removeFiles(temp);
    }

    public View getPreviewView() {
        return this.rootView;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        this.currentIndex = index;
        // The count comes from the adapter's list, so selecting page 0 of 3 shows 1/3.
        this.currentFile = (FileEntity) this.pagerAdapter.files.get(index);
        this.nameView.setText(this.currentFile.name);
        this.indexView.setText(String.valueOf(index + 1) + "/" + String.valueOf(this.pagerAdapter.getCount()));
    }
}
