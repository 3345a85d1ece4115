/*
 * Keeps one set of display metrics in a static field. setup fills it; until then the values come
 * from the app's resources. All sizes are derived from these metrics.
 */
package com.zalsatec.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zalsatec.AppContext;

/** Screen measures for image sizes and layouts, and the status bar of full-screen screens. */
public final class ActivityUtil {
    private static DisplayMetrics metrics;

    /** Takes the real window size of the main screen; until then the resources' metrics are used. */
    public static void setup(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The last setup call wins for every size read afterwards.
        metrics = dm;
    }

    private static DisplayMetrics metrics() {
        return metrics != null ? metrics : AppContext.getInstance().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** Thumbnails are a third of the screen width, square. */
    public static int getThumbnailWidth() {
        // Uses the shorter side, so both 1080 by 1920 and 1920 by 1080 give 360.
        return Math.min(getScreenWidth(), getScreenHeight()) / 3;
    }

    public static int getThumbnailHeight() {
        return getThumbnailWidth();
    }

    public static int dip2px(float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dip * metrics().density + 0.5f);
    }

    /** Lets the screen draw under a translucent status bar. */
    public static void initStatusBar(Activity activity) {
        // Below KitKat the flag does not exist, so nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
