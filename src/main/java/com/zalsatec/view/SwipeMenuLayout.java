/*
 * Lays out the row's content at full width, places the menu children just off its right or left
 * edge, and reveals them by scrolling the whole group sideways. onMeasure sums the menu widths
 * into menuWidth. That value bounds the scroll in onTouchEvent and sets the snap point on release.
 * onInterceptTouchEvent takes over a gesture only once it is clearly horizontal, so taps and
 * vertical scrolls still reach the content and the list.
 */
package com.zalsatec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row whose first child is the content and whose other children are menu buttons laid
 * out beside it. A sideways drag shows the buttons (on the right for a left swipe); a drag past
 * half their width leaves them open, quickClose hides them.
 */
public class SwipeMenuLayout extends ViewGroup {
    private final int touchSlop;
    private boolean swipeEnabled = true, leftSwipe = true, dragging;
    private float downX, downY, lastX;
    /**
     * This is the sum of the visible menu children's natural widths, recomputed on every measure.
     * The scroll runs over 0..menuWidth for a left swipe and -menuWidth..0 otherwise.
     */
    private int menuWidth;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuLayout setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        return this;
    }

    public SwipeMenuLayout setLeftSwipe(boolean left) {
        this.leftSwipe = left;
        return this;
    }

    public void quickClose() {
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = 0;
        menuWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (i == 0) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                height = child.getMeasuredHeight();
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                menuWidth += child.getMeasuredWidth();
            }
        }
        // The second pass fixes each menu child to its natural width and to the content's height.
        // Example: content 120 px tall with buttons 80 and 100 wide gives menuWidth 180, and both
        // buttons are remeasured 120 px tall.
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = getMeasuredWidth(), left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (i == 0) {
                child.layout(0, 0, getMeasuredWidth(), h);
            } else if (leftSwipe) {
                // Menu children are chained rightwards from x = width, just past the visible area,
                // so a scroll of menuWidth brings them all into view.
                child.layout(right, 0, right + w, h);
                right += w;
            } else {
                // For a right swipe they are chained leftwards from x 0 into negative space, which
                // a negative scroll reveals.
                child.layout(left - w, 0, left, h);
                left -= w;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // A drag is claimed only after it passes the touch slop with more horizontal than
                // vertical travel, so vertical gestures stay with the parent list.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent; until then children such
        // as the menu buttons receive the events.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                int target = getScrollX() + (int) (lastX - ev.getX());
                lastX = ev.getX();
                // Moving the finger left raises the scroll, and the result is clamped to the menu
                // range. Example: menuWidth 180, scroll 170 and a 30 px move left give 200, held
                // at 180.
                scrollTo(leftSwipe ? Math.max(0, Math.min(menuWidth, target)) : Math.min(0, Math.max(-menuWidth, target)), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release snaps open only past half the menu: with menuWidth 180 the half is 90,
                // so a scroll of 91 opens fully and 90 closes.
                boolean open = Math.abs(getScrollX()) > menuWidth / 2;
                scrollTo(open ? (leftSwipe ? menuWidth : -menuWidth) : 0, 0);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
