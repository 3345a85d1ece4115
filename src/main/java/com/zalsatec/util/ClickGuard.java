/*
 * Keeps the last clicked view id and its time in static fields shared by every caller.
 */
package com.zalsatec.util;

import android.view.View;

/** Drops a second click on the same view within the given time. */
public final class ClickGuard {
    private static int lastViewId;
    private static long lastClickTime;

    public static synchronized boolean isFastClick(View view, long intervalMs) {
        long now = System.currentTimeMillis();
        boolean fast = view.getId() == lastViewId && now - lastClickTime < intervalMs;
        lastViewId = view.getId();
        // The time is updated even for a dropped click. With a 500 ms interval, taps every 300 ms
        // are therefore all dropped after the first.
        lastClickTime = now;
        return fast;
    }
}
