package com.sybenex.android.mop.utils;

import android.graphics.BitmapFactory;

public class ImageUtils {

    /**
     * The largest power of two that, dividing both sides of the image, keeps them at reqSize or
     * more; 1 when reqSize is 0 or less.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int inSampleSize = 1;
        if (reqSize <= 0) {
            return inSampleSize;
        }
        int shorterSide = Math.min(options.outWidth, options.outHeight);
        while (shorterSide / (inSampleSize * 2) >= reqSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
