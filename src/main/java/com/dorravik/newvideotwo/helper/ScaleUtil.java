/*
 * Scales layout sizes from a 1920x1080 design to the current display, each axis by its own ratio.
 * Display metrics are read on every call, so NewDTVApp must already be created.
 */
package com.dorravik.newvideotwo.helper;

import android.util.DisplayMetrics;

import com.dorravik.newvideotwo.NewDTVApp;

/**
 * Converts design units of a 1920x1080 screen to the display's pixels.
 */
public class ScaleUtil {
    private static final float DESIGN_WIDTH = 1920f;
    private static final float DESIGN_HEIGHT = 1080f;

    public static float scaleWidth(float value) {
        DisplayMetrics metrics = NewDTVApp.getInstance().getResources().getDisplayMetrics();
        // Example: 960 on a display 1280 pixels wide gives 960 * 1280 / 1920 = 640.
        return value * metrics.widthPixels / DESIGN_WIDTH;
    }

    public static float scaleHeight(float value) {
        DisplayMetrics metrics = NewDTVApp.getInstance().getResources().getDisplayMetrics();
        return value * metrics.heightPixels / DESIGN_HEIGHT;
    }
}
