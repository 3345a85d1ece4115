/*
 * Keeps the owner in step with the visible page. On each selection it resets the activity's
 * permissionFlags, records the index, makes that page's file the only entry in selectedList, and
 * updates the name and "n/total" labels.
 */
package com.zalsatec.widget;

import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.zalsatec.models.FileInfo;

public class SearchPreviewPhotoWidget$photochange implements OnPageChangeListener {
	
	final SearchPreviewPhotoWidget owner;
	
	public SearchPreviewPhotoWidget$photochange(SearchPreviewPhotoWidget previewphotowidget) {
		owner = previewphotowidget;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		owner.activity.permissionFlags = 0;
		owner.currentIndex = position;
		owner.fileInfo = (FileInfo) owner.activity.sourceList.get(position);
		owner.activity.selectedList.clear();
		owner.activity.selectedList.add(owner.fileInfo);
		String name = owner.fileInfo.getName();
		owner.photoName.setText(name);
		// The label is one-based, so position 0 of 12 items shows "1/12".
		owner.photoIndex.setText(String.valueOf(position + 1) + "/"
				+ String.valueOf(owner.activity.sourceList.size()));
	}
}
