/*
 * Decides whether the device should be treated as a tablet, using the Context passed to the
 * constructor to read the screen size.
 */
package com.zalsatec.tools;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class Config {
	private Context mContext = null;
	
	public Config(Context context) {
		mContext = context;
	}

	public boolean isPad() {
		boolean ispad = true;
		// From API level 11 upward the method always answers true; only older releases are judged
		// by screen size.
		if(Build.VERSION.SDK_INT < 11) { //Honeycomb
			DisplayMetrics dm = mContext.getApplicationContext().getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			// Either orientation counts: 1280x800 passes the first test, but 1024x600 fails both
			// because 600 is not above 600 and also not above 800.
			ispad = (screenWidth > 800 && screenHeight > 600) || (screenWidth > 600 && screenHeight > 800);
		}
		return ispad;
	}
}
