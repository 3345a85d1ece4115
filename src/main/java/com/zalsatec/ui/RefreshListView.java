/*
 * A pull-to-refresh list built on RefreshListViewBase. It tells the base when a pull may start,
 * allowing pull-down only when the first row is fully in view and pull-up only when the last row
 * is. It installs itself as the inner list's scroll listener. It then reports reaching the end of
 * the list to an optional listener and forwards every scroll event to a caller-supplied listener,
 * which is stored here rather than set on the list.
 */
package com.zalsatec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

public class RefreshListView extends RefreshListViewBase implements AbsListView.OnScrollListener {
	
	private FrameLayout refreshableViewHolder;

	private OnLastItemVisibleListener onLastItemVisibleListener;
	private AbsListView.OnScrollListener onScrollListener;
	private View emptyView;

	/**
	 * No list position is -1, so the first time the end is reached always fires.
	 */
	private int lastSavedFirstVisibleItem = -1;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
		// The inner list reports to this object. The setOnScrollListener below only stores a
		// listener for forwarding.
		refreshableView.setOnScrollListener(this);
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (null != onLastItemVisibleListener) {
			// detect if last item is visible
			if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
				// only process first event
				if (firstVisibleItem != lastSavedFirstVisibleItem) {
					// With 20 items and 5 visible, first=15 fires once. Later events at 15, even
					// after scrolling away and back, do not fire. A different first index, such as
					// 20 after rows are appended, does.
					lastSavedFirstVisibleItem = firstVisibleItem;
					onLastItemVisibleListener.onLastItemVisible();
				}
			}
		}

		if (null != onScrollListener) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if (null != onScrollListener) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		onLastItemVisibleListener = listener;
	}

	/**
	 * Replaced on each call; passed both scroll callbacks after the end check.
	 */
	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	protected void addRefreshableView(Context context, ListView refreshableView) {

		// The holder gets height 0 and weight 1, so it fills whatever space this layout's other
		// children leave.
		refreshableViewHolder = new FrameLayout(context);
		refreshableViewHolder.addView(refreshableView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		addView(refreshableViewHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				0, 1.0f));
	}

	@Override
	protected boolean isReadyForPullDown() {
		return isFirstItemVisible();
	}

	@Override
	protected boolean isReadyForPullUp() {
		return isLastItemVisible();
	}

	private boolean isFirstItemVisible() {
		// An empty list counts as both at the top and at the bottom, so either pull is allowed.
		if (refreshableView.getCount() == 0) {
			return true;

		} else {

			if (refreshableView.getFirstVisiblePosition() == 0) {

				final View firstVisibleChild = refreshableView.getChildAt(0);

				if (firstVisibleChild != null) {
					// Needs position 0 on screen and its first child's top at least the list's own
					// top value. A partly scrolled row 0 returns false.
					return firstVisibleChild.getTop() >= refreshableView.getTop();
				}
			}
		}

		return false;
	}

	private boolean isLastItemVisible() {
		final int count = refreshableView.getCount();
		final int lastVisiblePosition = refreshableView.getLastVisiblePosition();

		if (count == 0) {
			return true;

		} else {

			final int lastItemPosition = count - 1;

			if (lastVisiblePosition == lastItemPosition) {

				// getChildAt indexes only on-screen rows, so the position is made relative. For
				// example, first 15 and last 19 give child 4.
				final int childIndex = lastVisiblePosition - refreshableView.getFirstVisiblePosition();
				final View lastVisibleChild = refreshableView.getChildAt(childIndex);

				if (lastVisibleChild != null) {
					// A last row cut off at the bottom edge returns false, so pull-up waits until
					// it is fully shown.
					return lastVisibleChild.getBottom() <= refreshableView.getBottom();
				}
			}
		}

		return false;
	}

}
