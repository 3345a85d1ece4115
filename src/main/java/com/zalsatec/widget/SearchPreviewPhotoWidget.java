/*
 * Builds a full-screen photo preview from ac_image_pager over the SearchActivity's sourceList,
 * which the caller shows through getView. The constructor connects the pager to the adapter and
 * page listener, binds each action button to a listener object that receives this widget, and
 * shows the item at index as the only selection. The adapter and page listener read and write the
 * package-visible fields, including fileInfo and currentIndex, directly. refreshPage redraws after
 * the list changes, and loadFiles starts a LoadFilesTask on the given list.
 */
package com.zalsatec.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatec.R;
import com.zalsatec.models.FileInfo;
import com.zalsatec.ui.SearchActivity;

import java.util.List;

public class SearchPreviewPhotoWidget {

	SearchActivity activity;
	LayoutInflater inflater;
	private View rootView;
	FrameLayout previewHeader;
	MyViewPager pager;
	int currentIndex = 0;
	LinearLayout bar;
	TextView photoName;
	TextView photoIndex;
	FileInfo fileInfo;
	public SearchPreviewPhotoWidget$ImagePagerAdapter adapter;
	boolean pending = false;
	int pageCount = 0;
	Context context;

	public SearchPreviewPhotoWidget(Context context,
			SearchActivity activity, int index) {
		this.activity = activity;
		this.context = context;
		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
		inflater = ((Activity) context).getLayoutInflater();
		rootView = inflater.inflate(R.layout.ac_image_pager, null);
		bar = (LinearLayout) rootView.findViewById(R.id.bar);
		previewHeader = (FrameLayout) rootView.findViewById(R.id.preview_header);
		photoName = (TextView) rootView.findViewById(R.id.photo_name);
		photoIndex = (TextView) rootView.findViewById(R.id.photo_index);
		pager = (MyViewPager) rootView.findViewById(R.id.pager);
		// The adapter keeps a reference to sourceList itself, so changes to that list show up
		// after notifyDataSetChanged.
		adapter = new SearchPreviewPhotoWidget$ImagePagerAdapter(this, this.activity.sourceList);
		pager.setAdapter(adapter);
		pager.setHeader(previewHeader);
		pager.setFooter(bar);
		currentIndex = index;
		pager.setCurrentItem(index);
		// The page listener is attached after setCurrentItem, so the labels and selection for the
		// first page shown are set by hand below.
		pager.setOnPageChangeListener(new SearchPreviewPhotoWidget$photochange(this));
		pager.startAutoScroll();
		rootView.findViewById(R.id.preview_back).setOnClickListener(
				new PreviewBackClickListener(this));

		rootView.findViewById(R.id.photo_file_download).setOnClickListener(
				new DownloadClickListener(this));
		rootView.findViewById(R.id.photo_file_collection).setOnClickListener(
				new CollectClickListener(this));
		rootView.findViewById(R.id.photo_file_delete).setOnClickListener(
				new DeleteClickListener(this));
		rootView.findViewById(R.id.photo_file_share).setOnClickListener(
				new ShareClickListener(this));
		rootView.findViewById(R.id.photo_file_property).setOnClickListener(
				new PropertyClickListener(this));

		// index must lie within sourceList, or get throws.
		FileInfo current = (FileInfo) this.activity.sourceList.get(index);
		String name = current.getName();
		photoName.setText(name);
		photoIndex.setText(String.valueOf(index + 1) + "/"
				+ String.valueOf(this.activity.sourceList.size()));
		this.activity.selectedList.clear();
		this.activity.selectedList.add(current);
	}

	public View getView() {
		return rootView;
	}

	public void loadFiles(List from) {
		LoadFilesTask task = new LoadFilesTask(this, from);
		task.execute();
	}

	public void clearSelection() {
		this.activity.selectedList.clear();
	}

	public void refreshPage() {
		// Header and bar are hidden on every refresh.
		previewHeader.setVisibility(View.GONE);
		bar.setVisibility(View.GONE);
		if (activity.sourceList.size() > 0) {
			// Away from the first page currentIndex steps back to the item before it; on page 0 the
			// same index is used.
			if (currentIndex != 0) {
				currentIndex--;
				fileInfo = (FileInfo) activity.sourceList.get(currentIndex);
			} else {
				fileInfo = (FileInfo) activity.sourceList.get(currentIndex);
			}

			// The chosen file is appended to selectedList, and this method does not clear the list
			// first.
			activity.selectedList.add(fileInfo);
		} else {
			// With an empty list, the preview container is emptied and hidden.
			activity.previewContainer.removeAllViews();
			activity.previewContainer.setVisibility(View.GONE);
		}

		String name = this.fileInfo.getName();
		photoName.setText(name);
		photoIndex.setText(String.valueOf(currentIndex + 1) + "/"
				+ String.valueOf(activity.sourceList.size()));
		// Since the adapter reports POSITION_NONE, this recreates every page from the current
		// list.
		adapter.notifyDataSetChanged();
		rootView.invalidate();
	}
}
