/*
 * Adds list behavior on top of RefreshListViewBase. It places the base's ListView in a FrameLayout
 * that fills the leftover height, and allows pull-down or pull-up only when the list sits at its
 * top or bottom edge. It fires a load-more callback once each time the last row comes into view
 * and passes scroll events on to an optional outside listener. It also wraps every adapter so that
 * chosen child views in each row report clicks together with their row position.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalsatec.view.expandablelist.ExpandableListWrapper;

/**
 * Installs itself as the ListView's scroll listener, so setOnScrollListener here stores an outside
 * listener instead of replacing this one.
 */
public class RefreshListView extends RefreshListViewBase implements AbsListView.OnScrollListener
{
	public interface ItemClickListener
	{
		public void onItemButtonClick(View convertView, View view, int position);
	}

	private int[] clickableIds = null;
	private ItemClickListener itemClickListener;
	private FrameLayout contentFrame;
	public ExpandableListWrapper adapterWrapper;
	/**
	 * First visible position at the last load-more. Starting at -1 lets the first time the end is
	 * reached fire.
	 */
	private int lastScrollPosition = -1;
	private AbsListView.OnScrollListener scrollListener;
	private OnLoadMoreListener lastItemListener;

	public RefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDisableScrollingWhileRefreshing(false);
		listView.setOnScrollListener(this);
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

		if (lastItemListener != null)
		{
			// For example, first 10, visible 5 and total 15 gives 10+5 == 15, so it fires once.
			// Further scrolling at 10 does not repeat it, but after the list grows, reaching the
			// end at position 25 fires again. With no visible items it never fires.
			if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount)
			{
				if (firstVisibleItem != lastScrollPosition)
				{
					lastScrollPosition = firstVisibleItem;
					lastItemListener.onLoadMore();
				}
			}
		}
		if (scrollListener != null)
		{
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollListener != null)
		{
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public final void setOnLastItemVisibleListener(OnLoadMoreListener listener)
	{
		lastItemListener = listener;
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener)
	{
		scrollListener = listener;
	}

	@Override
	protected void addListView(Context context, ListView listView)
	{
		contentFrame = new FrameLayout(context);
		contentFrame.addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Height 0 with weight 1 gives the list whatever space the other children leave.
		addView(contentFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	@Override
	protected boolean isPullDownReady()
	{
		return updatePullPosition();
	}

	@Override
	protected boolean isPullUpReady()
	{
		return canPull();
	}

	private boolean updatePullPosition()
	{
		final int firstVisibleItem = listView.getFirstVisiblePosition();
		final int listPosition = listView.getCount();

		if (listPosition == 0)
		{
			return true;
		} else if (firstVisibleItem == 0)
		{
			final View firstVisibleChild = listView.getChildAt(0);

			if (firstVisibleChild != null)
			{
				return firstVisibleChild.getTop() >= listView.getTop();
			}
		}
		return false;
	}

	private boolean canPull()
	{
		final int firstVisibleItem = listView.getFirstVisiblePosition();
		final int lastVisibleItem = listView.getLastVisiblePosition();
		final int listPosition = listView.getCount();

		if (listPosition == 0)
		{
			return true;
		} else if (lastVisibleItem == (listPosition - 1))
		{
			// Child views are counted from the first visible row. For example, first 3 and last 9
			// give child 6.
			final int lastVisibleChildIndex = lastVisibleItem - firstVisibleItem;
			final View lastVisibleChild = listView.getChildAt(lastVisibleChildIndex);

			if (lastVisibleChild != null)
			{
				return lastVisibleChild.getBottom() <= listView.getBottom();
			}
		}
		return false;
	}

	public void setItemClickListener(ItemClickListener listener, int... viewIds)
	{
		this.itemClickListener = listener;
		// With no ids given, viewIds is an empty array rather than null, so rows are still scanned
		// but find nothing.
		this.clickableIds = viewIds;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		this.adapterWrapper = new ExpandableListWrapper(new com.zalsatec.view.expandablelist.BaseAdapterWrapper(adapter)
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				// Listeners are set again on every bind because rows are recycled, which lets a
				// reused row report its new position. itemClickListener is read at click time, so
				// a later replacement still takes effect.
				final View itemView = this.wrappedAdapter.getView(position, convertView, parent);
				if (clickableIds != null)
				{
					if (itemView != null)
					{
						for (int id : clickableIds)
						{
							View v = itemView.findViewById(id);
							if (v != null)
							{
								v.findViewById(id).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if (itemClickListener != null)
										{
											itemClickListener.onItemButtonClick(itemView, v, position);
										}
									}
								});
							}
						}
					}
				}
				return itemView;
			}
		});
		super.setAdapter(adapterWrapper);
	}
}
