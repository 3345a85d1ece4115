// Stand-in for BGARefreshLayout's view holder: the app supplies the header and its states; the base supplies the load-more footer.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

public abstract class BGARefreshViewHolder {
    protected final Context mContext;
    private final boolean loadingMoreEnabled;
    private View footer;

    public BGARefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        mContext = context;
        loadingMoreEnabled = isLoadingMoreEnabled;
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    /** A spinner shown under the content while more rows load; null when load-more is off. */
    public View getLoadMoreFooterView() {
        if (footer == null && loadingMoreEnabled) {
            footer = new ProgressBar(mContext);
        }
        return footer;
    }

    public abstract View getRefreshHeaderView();

    /** scale runs from 0 to 1 as the header is pulled to its full height. */
    public abstract void handleScale(float scale, int moveYDistance);

    public abstract void changeToIdle();

    public abstract void changeToPullDown();

    public abstract void changeToReleaseRefresh();

    public abstract void changeToRefreshing();
}
