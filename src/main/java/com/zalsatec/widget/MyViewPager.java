/*
 * A ViewPager that holds a Handler to post scrollRunnable, a ScrollRunnable built on this pager,
 * after a delay. It also keeps header and footer views handed in by setters.
 */
package com.zalsatec.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MyViewPager extends ViewPager {

	Handler handler = new Handler();
	Runnable scrollRunnable = new ScrollRunnable(this);
	View header;
	View footer;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 取消未执行的scrollRunnable，2秒后重新执行
	public void startAutoScroll() {
		handler.removeCallbacks(scrollRunnable);
		handler.postDelayed(scrollRunnable, 2000);
	}

	public void setFooter(View footer) {
		this.footer = footer;
	}

	public void setHeader(View header) {
		this.header = header;
	}

}
