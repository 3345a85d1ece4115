/*
 * ViewPager whose swiping can be switched off: while slideEnabled is false, its default, it
 * neither intercepts nor handles touch events.
 */
package com.zalsatec.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSlideViewPager extends ViewPager {
    private boolean slideEnabled = false;

    public NoSlideViewPager(Context context) {
        super(context);
    }

    public NoSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect on the next touch event, since both overrides read the flag each time.
     */
    public void setSlide(boolean enable) {
        this.slideEnabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Defers to super only when sliding is enabled, so only horizontal drags are
        // intercepted.
        return slideEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled this returns false without calling super, so the event is reported as not
        // consumed and dragging cannot move the pages.
        return slideEnabled && super.onTouchEvent(event);
    }
}
