/*
 * ViewPager that makes a header and a footer view invisible two seconds after the latest call to
 * hideLater.
 */
package com.zalsatec.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyViewPager extends ViewPager {

    private View header, footer;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeader(View v) {
        header = v;
    }

    public void setFooter(View v) {
        footer = v;
    }

    Handler handler = new Handler();
    /**
     * Reads both header and footer, so both setters must have run before this fires.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            header.setVisibility(View.INVISIBLE);
            footer.setVisibility(View.INVISIBLE);
            handler.removeCallbacks(hideRunnable);
        }

    };

    public void hideLater(){
        // Removing any pending run first restarts the 2000 ms delay, so repeated calls hide the
        // views once, two seconds after the latest call.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 2000);
    }
}
