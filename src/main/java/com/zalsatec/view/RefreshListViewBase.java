/*
 * Wraps a ListView in a vertical LinearLayout that can be dragged past its top or bottom edge to
 * start a refresh, and manages a search/sort list header and a list footer. onInterceptTouchEvent
 * claims a vertical drag as a pull when the subclass's isPullDownReady or isPullUpReady allows it.
 * onTouchEvent then feeds the finger position to updatePullPosition, which scrolls this layout and
 * switches between the normal and release-to-refresh states. On release the layout either parks
 * the header in view and calls OnRefreshListener.onRefresh, or scrolls back through
 * ScrollRunnable; cancelPull returns it to rest.
 */
package com.zalsatec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsatec.R;

/**
 * Subclasses supply the two readiness checks, and every decision to begin a pull, in canPull and
 * onInterceptTouchEvent, goes through them.
 */
public abstract class RefreshListViewBase extends LinearLayout {
	private OnRefreshListener refreshListener;
	private OnHeaderClickListener headerClickListener;
	private LinearLayout searchLayout;
	private LinearLayout headerContainer;
	private ImageView sortIcon;

	/**
	 * Measured height of the pull header. It sets the negative padding that hides the header and
	 * the distance a pull must exceed to reach release-to-refresh.
	 */
	private int headerHeight;
	/**
	 * initialY is where the gesture started and currentY the latest finger position; their
	 * difference drives the scroll. initialX is only used to compare horizontal against vertical
	 * travel when deciding whether to start a pull.
	 */
	private float initialX, currentY, initialY;

	private int touchSlop;

	private View footerView;
	private RefreshHeaderView headerView;
	protected ListView listView;
	/**
	 * Set once onInterceptTouchEvent claims the gesture as a pull; while set, the remaining events
	 * of the gesture go to onTouchEvent instead of the list.
	 */
	private boolean pulling = false;
	private int state = 0; // 0 normal, 1 release to refresh, 2 refreshing, 3 manual refreshing
	private int mode = 1; // 1 pull from top, 2 pull from bottom, 3 both
	/**
	 * Direction of the current pull. It equals mode in modes 1 and 2, and in mode 3 it is set to 1
	 * or 2 at the start of each gesture. It picks the scroll sign in updatePullPosition and
	 * setRefreshingInternal.
	 */
	private int currentMode;
	private boolean disableScrollingWhileRefreshing = true;
	private ScrollRunnable scrollRunnable;
	private boolean pullToRefreshEnabled = true;
	/**
	 * Bound to the thread that builds the view; ScrollRunnable posts every animation frame to it.
	 */
	private final Handler handler = new Handler();
	private boolean footerAdded = false;

	public RefreshListViewBase(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * defStyle is stored as the pull mode and attrs is not passed to init, so neither styled
	 * attributes nor the list's XML attributes are applied by this constructor.
	 */
	public RefreshListViewBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context);
		this.mode = defStyle;
		init(context, null);
	}

	public RefreshListViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public final ListView getAdapterView() {
		return listView;
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	public final ListView getRefreshableView() {
		return listView;
	}

	/**
	 * State 3, set by setRefreshing, counts as refreshing alongside 2, so both make the touch
	 * handlers swallow events while scrolling is disabled during a refresh.
	 */
	public final boolean isRefreshing() {
		return state == 2 || state == 3;
	}

	public final void setDisableScrollingWhileRefreshing(boolean b) {
		disableScrollingWhileRefreshing = b;
	}

	/**
	 * Any state other than normal is reset, which restores the pull label and animates the scroll
	 * back to 0; in the normal state nothing happens.
	 */
	public final void cancelPull() {
		if (state != 0)
			reset();
	}

	public final void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	public final void setOnSearchListener(OnHeaderClickListener l) {
		headerClickListener = l;
	}

	public final void setPullToRefreshEnabled(boolean b) {
		pullToRefreshEnabled = b;
	}

	public void setReleaseLabel(String s) {
		if (headerView != null)
			headerView.setReleaseLabel(s);
	}

	public void setPullLabel(String s) {
		if (headerView != null)
			headerView.setPullLabel(s);
	}

	public void setRefreshingLabel(String s) {
		if (headerView != null)
			headerView.setRefreshingLabel(s);
	}

	/**
	 * Starts a refresh from code without calling OnRefreshListener; b chooses whether the header
	 * is scrolled into view. setRefreshingInternal sets state 2, which is then replaced by 3. Does
	 * nothing while already refreshing.
	 */
	public final void setRefreshing(boolean b) {
		if (!isRefreshing()) {
			setRefreshingInternal(b);
			state = 3;
		}
	}

	/**
	 * Handles a gesture once a pull can start or has started. An ACTION_DOWN with edge flags is
	 * refused, and a down is only accepted when canPull holds. A move updates the scroll only
	 * while pulling. Up or cancel during a pull either starts a refresh or animates the layout
	 * back to 0.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		if (!pullToRefreshEnabled)
			return false;
		if (isRefreshing() && disableScrollingWhileRefreshing)
			return true;
		if (ev.getAction() == 0 && ev.getEdgeFlags() != 0)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (pulling) {
				pulling = false;
				// Only a pull that went past the header height (state 1) and has a listener starts
				// a refresh; otherwise the layout animates back to rest.
				if (state == 1 && refreshListener != null) {
					setRefreshingInternal(true);
					refreshListener.onRefresh();
				} else
					animateHeaderScroll(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			if (canPull()) {
				initialY = ev.getY();
				currentY = initialY;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pulling) {
				currentY = ev.getY();
				updatePullPosition();
				return true;
			}
			break;

		default:
			return false;
		}
		return false;
	}

	/**
	 * A down records the start point but never intercepts. A move intercepts when it travels more
	 * than touchSlop vertically, more vertically than horizontally, in a direction the mode allows
	 * and with the matching readiness check passing. Example: from (100, 200) to (104, 230) with a
	 * slop of 16 moves 30 vertically and 4 horizontally, so in mode 1 with the list at its top a
	 * pull down starts.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent e) {
		if (!pullToRefreshEnabled)
			return false;
		if (isRefreshing() && disableScrollingWhileRefreshing)
			return true;
		switch (e.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pulling = false;
			return false;
		case MotionEvent.ACTION_DOWN:
			if (canPull()) {
				currentY = initialY = e.getY();
				initialX = e.getX();
				pulling = false;
			}
			return pulling;
		case MotionEvent.ACTION_MOVE:
			if (pulling)
				return true;
			else if (canPull()) {
				float f = e.getY();
				float f1 = f - currentY;
				float f2 = Math.abs(f1);
				float f3 = Math.abs(e.getX() - initialX);
				if (f2 > touchSlop && f2 > f3) {
					// A positive difference means the finger moved down, which pulls the top edge.
					// Mode 3 records the direction in currentMode for the rest of the gesture.
					if ((mode == 1 || mode == 3) && f1 >= 0.0001F
							&& isPullDownReady()) {
						currentY = f;
						pulling = true;
						if (mode == 3)
							currentMode = 1;
					} else if ((mode == 2 || mode == 3) && f1 <= 0.0001F
							&& isPullUpReady()) {
						currentY = f;
						pulling = true;
						if (mode == 3)
							currentMode = 2;
					}
					return pulling;
				}
			} else {
				return pulling;
			}
			break;
		}
		return pulling;

	}

	/**
	 * Zero height with weight 1 lets the list take the space left in the vertical layout. The
	 * method is protected and not final, so a subclass can add the list differently.
	 */
	protected void addListView(Context context, ListView listView) {
		addView(listView, new LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0F));
	}

	protected abstract boolean isPullDownReady();

	protected abstract boolean isPullUpReady();

	protected final int getCurrentMode() {
		return currentMode;
	}

	protected final int getMode() {
		return mode;
	}

	protected void reset() {
		state = 0;
		pulling = false;
		if (headerView != null)
			headerView.showPullState();
		animateHeaderScroll(0);
	}

	/**
	 * When b is true it scrolls so the header stays visible: -headerHeight for a top pull,
	 * +headerHeight for a bottom pull. Example: headerHeight 60 with currentMode 1 scrolls to -60,
	 * which exactly offsets the negative top padding set in init.
	 */
	protected void setRefreshingInternal(boolean b) {
		state = 2;
		if (headerView != null)
			headerView.showRefreshingState();
		if (b)
			animateHeaderScroll(currentMode != 1 ? headerHeight : -headerHeight);
	}

	protected final void setHeaderScroll(int i) {
		scrollTo(0, i);
	}

	/**
	 * Stops any running animation first so two runnables never drive the scroll at once, and
	 * starts none when the layout is already at the target.
	 */
	protected final void animateHeaderScroll(int i) {
		if (scrollRunnable != null)
			scrollRunnable.stop();
		if (getScrollY() != i) {
			scrollRunnable = new ScrollRunnable(handler, getScrollY(), i);
			handler.post(scrollRunnable);
		}
	}

	/**
	 * The styled mode attribute overrides the default mode first. Then the list is added, followed
	 * by the pull header at index 0 above it. The header is measured before layout so headerHeight
	 * is known for the padding.
	 */
	private void init(Context context, AttributeSet a) {
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.getTouchSlop();
		TypedArray arr = context.obtainStyledAttributes(a, R.styleable.PullToRefresh);
		if (arr.hasValue(3))
			mode = arr.getInteger(3, 1);

		// The list is built with the same attrs, so its XML attributes apply, and it gets the
		// platform list id so lookups of android.R.id.list find it.
		listView = new ListView(context, a);
		listView.setId(android.R.id.list);

		headerContainer = (LinearLayout) View.inflate(context, R.layout.header_listview_search, null);
		searchLayout = (LinearLayout) headerContainer.findViewById(R.id.ll_listview_search);
		sortIcon = (ImageView) headerContainer.findViewById(R.id.iv_header_view_sort);
		listView.setHeaderDividersEnabled(false);
		// setOnSearchListener must be called before the search area or the sort icon is clicked,
		// because both handlers call headerClickListener directly.
		searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerClickListener.onSearchClick();
            }
        });
		sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerClickListener.onSortClick();
            }
        });

		addListView(context, listView);

		footerView = LayoutInflater.from(context).inflate(R.layout.list_footer,
				null);

		String pullLabel = context.getString(R.string.refresh_pull_label);
		String refreshingLabel = context.getString(R.string.refresh_refreshing_label);
		String releaseLabel = context.getString(R.string.refresh_release_label);
		// Only modes that pull from the top get a header view; in mode 2 headerView stays null and
		// headerHeight stays 0.
		if (mode == 1 || mode == 3) {
			headerView = new RefreshHeaderView(context, 1, releaseLabel, pullLabel, refreshingLabel);
			addView(headerView, 0, new LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			// The header has not been laid out yet, so it is measured here to read its height now.
			measureView(headerView);
			headerHeight = headerView.getMeasuredHeight();
		}
		if (mode != 2) {
			int labelColor = mode;
		}

		if (arr.hasValue(2)) {
			int i = arr.getColor(2, Color.BLACK);
			if (headerView != null)
				headerView.setTextColor(i);
		}
		if (arr.hasValue(1))
			setBackgroundResource(arr
					.getResourceId(1, -1));
		if (arr.hasValue(0))
			listView.setBackgroundResource(arr
					.getResourceId(0, -1));
		arr.recycle();
		// Negative padding equal to headerHeight on each edge the mode can pull keeps the header
		// at index 0 out of view until a pull scrolls it in.
		switch (mode) {
		case 2:
			setPadding(0, 0, 0, -headerHeight);
			break;
		case 3:
			setPadding(0, -headerHeight, 0, -headerHeight);
			break;
		default:
			setPadding(0, -headerHeight, 0, 0);
			break;
		}
		// Outside mode 3 the pull direction is fixed, so currentMode is set once here.
		if (mode != 3) {
			currentMode = mode;
			return;
		}
	}

	/**
	 * The search/sort container appears only after this adds it as a list header; its click
	 * handlers are wired in init either way.
	 */
	public void addSearchHeader() {
		listView.addHeaderView(headerContainer);
	}

	/**
	 * Measures a view outside layout. Width comes from a zero parent spec. Height comes from the
	 * layout params when positive, otherwise it is unspecified so the view reports its natural
	 * height.
	 */
	private void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		int top = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int bottom = lp.height;
		int i;
		if (bottom > 0)
			i = MeasureSpec.makeMeasureSpec(bottom, 1073741824);
		else
			i = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(top, i);
	}

	/**
	 * Scrolls to half the finger's travel since the gesture started and switches state when the
	 * header threshold is crossed. Example: a top pull with initialY 100 and currentY 260 gives
	 * round(min(-160, 0) / 2) = -80; with headerHeight 60, 80 > 60, so state 0 becomes 1 and the
	 * release label shows. Moving back to 200 gives -50, which returns state to 0. Returns whether
	 * the scroll or the state changed.
	 */
	private boolean updatePullPosition() {
		int oldScrollY = getScrollY();
		int scrollY;
		// The clamps keep the layout from scrolling past rest the other way: a top pull only
		// scrolls negative and a bottom pull only positive.
		if (currentMode != 2)
			scrollY = Math.round(Math.min(initialY - currentY, 0.0F) / 2.0F);
		else
			scrollY = Math.round(Math.max(initialY - currentY, 0.0F) / 2.0F);
		setHeaderScroll(scrollY);
		if (scrollY != 0) {
			if (state == 0 && headerHeight < Math.abs(scrollY)) {
				state = 1;
				switch (currentMode) {
				case 1:
					headerView.showReleaseState();
					break;
				}
				return true;
			}
			if (state == 1 && headerHeight >= Math.abs(scrollY)) {
				state = 0;
				switch (currentMode) {
				case 1:
					headerView.showReturnState();
					break;
				}
				return true;
			}
		}
		return oldScrollY != scrollY;
	}

	/**
	 * Asks the subclass about each edge the mode allows; unknown modes never pull.
	 */
	private boolean canPull() {
		switch (mode) {
		case 1:
			return isPullDownReady();
		case 2:
			return isPullUpReady();
		case 3:
			return isPullUpReady() || isPullDownReady();
		default:
			return false;
		}
	}

	/**
	 * Animates the scroll from startY to targetY over 190 ms on an accelerate-decelerate curve,
	 * reposting itself every 16 ms. The first run only records the start time. Example: startY
	 * -80, targetY 0, 95 ms in: progress 500 of 1000, curve value 0.5, so the scroll moves to -40.
	 */
	final class ScrollRunnable implements Runnable {
		private boolean running = true;
		private long startTime = -1L;
		private int currentY = -1;
		private final Handler handler;
		private final int startY;
		private final int targetY;
		private final Interpolator interpolator;

		public ScrollRunnable(Handler handler0, int i, int j) {
			handler = handler0;
			startY = i;
			targetY = j;
			interpolator = new AccelerateDecelerateInterpolator();
		}

		public void run() {
			if (startTime == -1L) {
				startTime = System.currentTimeMillis();
			} else {
				// Elapsed time is scaled to 0..1000, so the animation completes at 190 ms and
				// later frames stay at the target.
				long l1 = Math.max(Math.min(
						(System.currentTimeMillis() - startTime) * 1000L / 190L,
						1000L), 0L);
				int i = Math.round((startY - targetY)
						* interpolator.getInterpolation(l1 / 1000F));
				currentY = startY - i;
				setHeaderScroll(currentY);
			}
			// Reposts until the target is reached or stop() is called; stop also removes a frame
			// that is already queued.
			if (running && targetY != currentY)
				handler.postDelayed(this, 16L);
		}

		public void stop() {
			running = false;
			handler.removeCallbacks(this);
		}
	}

	@Override
	public void setLongClickable(boolean clickable) {
		getRefreshableView().setLongClickable(clickable);
	}

	/**
	 * ListView wraps an adapter set while a footer is present in a header/footer-aware adapter,
	 * which lets showFooter add the footer later; removing it straight away leaves the list
	 * without a footer.
	 */
	public void setAdapter(ListAdapter adapter) {
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.removeFooterView(footerView);
	}

	/**
	 * Removes the footer when the list has any footer and always clears the flag, so a later
	 * showFooter adds it again.
	 */
	public void hideFooter() {
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(footerView);
		}
		footerAdded = false;
	}

	/**
	 * The flag prevents adding the same footer view twice.
	 */
	public void showFooter() {
		if (footerAdded) {
			return;
		}
		footerAdded = true;
		listView.addFooterView(footerView);
	}

	public boolean isFooterShown() {
		return footerAdded;
	}

	/**
	 * Pull header with a label, an arrow that flips 180 degrees over 150 ms and holds its end
	 * angle, and a progress bar shown while refreshing. The outer view drives it through the
	 * show*State methods.
	 */
	public class RefreshHeaderView extends FrameLayout {
		private final TextView labelText;
		private final ImageView arrowImage;
		private final ProgressBar progressBar;
		private final Animation flipDownAnimation;
		private final Animation flipUpAnimation;
		private String releaseLabel;
		private String pullLabel;
		private String refreshingLabel;

		/**
		 * The labels are taken in the order release, pull, refreshing; i equal to 2 selects the up
		 * arrow, and any other value selects the down arrow.
		 */
		public RefreshHeaderView(Context context0, int i, String s, String s1,
				String s2) {
			super(context0);
			ViewGroup viewgroup = (ViewGroup) LayoutInflater.from(context0)
					.inflate(R.layout.list_header, this);
			labelText = (TextView) viewgroup.findViewById(R.id.refresh_text);
			arrowImage = (ImageView) viewgroup.findViewById(R.id.refresh_image);
			progressBar = (ProgressBar) viewgroup
					.findViewById(R.id.refresh_progress);
			LinearInterpolator linearinterpolator = new LinearInterpolator();
			flipDownAnimation = new RotateAnimation(0.0F, -180F, 1, 0.5F, 1,
					0.5F);
			flipDownAnimation.setInterpolator(linearinterpolator);
			flipDownAnimation.setDuration(150L);
			flipDownAnimation.setFillAfter(true);
			flipUpAnimation = new RotateAnimation(-180F, 0.0F, 1, 0.5F, 1, 0.5F);
			flipUpAnimation.setInterpolator(linearinterpolator);
			flipUpAnimation.setDuration(150L);
			flipUpAnimation.setFillAfter(true);
			releaseLabel = s;
			pullLabel = s1;
			refreshingLabel = s2;
			if (i != 2) {
				arrowImage.setImageResource(R.drawable.arrow_down);
				return;
			} else {
				arrowImage.setImageResource(R.drawable.arrow_up);
			}
		}

		/**
		 * Restores the resting look, including the arrow that showRefreshingState hides; reset
		 * calls it.
		 */
		public void showPullState() {
			labelText.setText(pullLabel);
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Flips the arrow once a pull passes the threshold; showReturnState flips it back.
		 */
		public void showReleaseState() {
			labelText.setText(releaseLabel);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipDownAnimation);
		}

		/**
		 * The label setters only store text, which appears at the next matching show*State call.
		 */
		public void setPullLabel(String s) {
			pullLabel = s;
		}

		public void showRefreshingState() {
			labelText.setText(refreshingLabel);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		public void setRefreshingLabel(String s) {
			refreshingLabel = s;
		}

		public void setReleaseLabel(String s) {
			releaseLabel = s;
		}

		public void showReturnState() {
			labelText.setText(pullLabel);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipUpAnimation);
		}

		public void setTextColor(int i) {
			labelText.setTextColor(i);
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();

	}
	
	public interface OnHeaderClickListener {
		public void onSearchClick();

		public void onSortClick();
	}
}
