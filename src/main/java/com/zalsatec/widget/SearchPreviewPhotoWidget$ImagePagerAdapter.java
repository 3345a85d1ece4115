/*
 * A pager adapter that builds one page per item in the list it receives. Each page inflates
 * item_pager_image, attaches the ZoomImageView to the owner's header and footer, and passes the
 * item's path, extra and owner to ImageLoader along with the loading and retry views. The refresh
 * button gets a listener that carries the same views and file. getItemPosition always returns
 * POSITION_NONE, so a notifyDataSetChanged from the owner rebuilds every page. No page state is
 * saved or restored.
 */
package com.zalsatec.widget;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalsatec.R;
import com.zalsatec.models.FileInfo;
import com.zalsatec.util.image.ImageLoader;

import java.util.ArrayList;

public class SearchPreviewPhotoWidget$ImagePagerAdapter extends PagerAdapter {

	final SearchPreviewPhotoWidget owner;

	private ArrayList items;

	SearchPreviewPhotoWidget$ImagePagerAdapter(SearchPreviewPhotoWidget widget, ArrayList items) {
		owner = widget;
		this.items = items;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		View imageLayout = owner.inflater.inflate(
				R.layout.item_pager_image, view, false);
		assert imageLayout != null;
		ZoomImageView imageView = (ZoomImageView) imageLayout
				.findViewById(R.id.image);
		imageView.setHeader(owner.previewHeader);
		imageView.setFooter(owner.bar);
		Button refresh_loading = (Button) imageLayout
				.findViewById(R.id.refresh_loading);

		LinearLayout refresh_layout = (LinearLayout) imageLayout
				.findViewById(R.id.refresh_linearlayout);
		final FrameLayout loading = (FrameLayout) imageLayout
				.findViewById(R.id.loading);

		// Writes the owner's shared fileInfo. Because the pager also instantiates neighbouring
		// pages, this field holds the last page built, which may differ from the visible one.
		owner.fileInfo = (FileInfo) items.get(position);
		ImageLoader.loadImage(owner.context, owner.fileInfo.getPath(), owner.fileInfo.getExtra(), owner.fileInfo.getOwner(), loading, imageView, refresh_layout);

		refresh_loading.setOnClickListener(new RefreshClickListener(this, loading, refresh_layout, owner.fileInfo, imageView));

		// The page's root view is its key: it is returned here, matched by isViewFromObject and
		// removed in destroyItem.
		view.addView(imageLayout, 0);

		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
