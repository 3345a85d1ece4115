// Stand-in for BGARefreshLayout: a vertical layout around a list that asks its delegate for more rows at the bottom and, when enabled, refreshes on a pull down from the top.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public class BGARefreshLayout extends LinearLayout {
    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /** Returns false when there is nothing more to load. */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private BGARefreshLayoutDelegate delegate;
    private BGARefreshViewHolder holder;
    private View header;
    private View footer;
    private boolean pullDownRefreshEnable = true;
    private boolean loadingMore;
    private float downY = -1;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder refreshViewHolder) {
        holder = refreshViewHolder;
        header = holder.getRefreshHeaderView();
        if (header != null) {
            addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
        footer = holder.getLoadMoreFooterView();
        if (footer != null) {
            footer.setVisibility(GONE);
            addView(footer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setPullDownRefreshEnable(boolean enable) {
        pullDownRefreshEnable = enable;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof AbsListView) {
            ((AbsListView) child).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    if (total > 0 && first + visible >= total) {
                        beginLoadingMore();
                    }
                }
            });
        }
    }

    private void beginLoadingMore() {
        if (loadingMore || delegate == null || holder == null || !holder.isLoadingMoreEnabled()) {
            return;
        }
        loadingMore = true;
        footer.setVisibility(VISIBLE);
        if (!delegate.onBGARefreshLayoutBeginLoadingMore(this)) {
            endLoadingMore();
        }
    }

    public void endLoadingMore() {
        loadingMore = false;
        if (footer != null) {
            footer.setVisibility(GONE);
        }
    }

    private boolean contentAtTop() {
        View content = getChildAt(header != null ? 1 : 0);
        return !(content instanceof AbsListView) || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        return pullDownRefreshEnable && holder != null && header != null && downY >= 0
                && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() > downY && contentAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (holder == null || header == null || downY < 0) {
            return super.onTouchEvent(ev);
        }
        int distance = (int) Math.max(0, ev.getY() - downY);
        int full = Math.max(1, header.getMeasuredHeight() > 0 ? header.getMeasuredHeight() : getHeight() / 4);
        boolean past = distance >= full;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                header.getLayoutParams().height = Math.min(distance, full);
                header.requestLayout();
                holder.handleScale(Math.min(1f, distance / (float) full), distance);
                if (past) {
                    holder.changeToReleaseRefresh();
                } else {
                    holder.changeToPullDown();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (past && ev.getActionMasked() == MotionEvent.ACTION_UP && delegate != null) {
                    holder.changeToRefreshing();
                    delegate.onBGARefreshLayoutBeginRefreshing(this);
                }
                header.getLayoutParams().height = 0;
                header.requestLayout();
                holder.changeToIdle();
                return true;
        }
        return true;
    }
}
