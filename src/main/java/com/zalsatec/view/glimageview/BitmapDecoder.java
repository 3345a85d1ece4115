/*
 * Both methods read only the image size first, pick a power-of-two inSampleSize, and then decode
 * the file at that reduction.
 */
package com.zalsatec.view.glimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes image files no larger than needed, so big photos fit in memory. */
public class BitmapDecoder {
    /** The largest side a decoded preview keeps. */
    private static final int MAX_SIDE = 2048;

    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Divides rounding up, so the check matches the decoded size: 5000 by 3000 needs sample 4,
        // giving 1250 by 750.
        int sample = 1;
        while ((options.outWidth + sample - 1) / sample > MAX_SIDE || (options.outHeight + sample - 1) / sample > MAX_SIDE) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes at the largest power-of-two reduction that still covers reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Stops before either side would drop below the request: 4000 by 3000 asked for 1000 by
        // 1000 gives sample 2, so 2000 by 1500.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
