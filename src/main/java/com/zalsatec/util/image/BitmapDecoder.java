/*
 * Decodes an image file scaled down toward a requested size in two passes. The first pass reads
 * only the bounds; the second decodes with the sample size from calculateInSampleSize. The start
 * and the elapsed time are logged through Logger.debug.
 */
package com.zalsatec.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalsatec.util.Logger;

public class BitmapDecoder {

    public static Bitmap decodeSampledBitmap(String fileUrl, int reqWidth, int reqHeight) {
        long start = System.currentTimeMillis();
        Logger.debug("decodeSampledBitmapFromFile", "start decode file:" + fileUrl);
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Set before the bounds pass because the same options object is reused for the real
        // decode, which then uses 2 bytes per pixel and no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(fileUrl, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap result = BitmapFactory.decodeFile(fileUrl, options);
        Logger.debug("decodeSampledBitmapFromFile", "cost time:" + (System.currentTimeMillis() - start) + "file:" + fileUrl);
        return result;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize;
        // Example: 4000x3000 into 1080x1920 gives a height ratio of round(1.5625) = 2 and a width
        // ratio of round(3.70) = 4. The smaller value, 2, is kept. 12,000,000 / 4 = 3,000,000 is
        // not above 4,147,200, so the result is 2.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height;
            final int halfWidth = width;

            inSampleSize = Math.round((float) halfHeight / (float) reqHeight);

            int widthRatio = Math.round((float) halfWidth / (float) reqWidth);

            // 取两个方向中较小的比例
            if (inSampleSize >= widthRatio) {
                inSampleSize = widthRatio;
            }

            float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Raises the sample size until the decoded pixel count is at most twice the requested
            // area; the cap product is computed in int arithmetic.
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }
        } else {
            // The image already fits in both directions, so it is decoded at full size.
            inSampleSize = 1;
        }
        return inSampleSize;
    }
}
