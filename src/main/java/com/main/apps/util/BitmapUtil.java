package com.main.apps.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    public static Drawable convertBitmap2Drawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    /** 缩放到 w x h */
    public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
        Bitmap bitmap = Util.drawableToBitmap(drawable);
        return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, w, h, true));
    }
}
