package com.zalnonix.app;

import android.content.Context;

/**
 * What the app's layouts need to know of the screen.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return whether grids choose their column count from their width (the adaptive_layout setting)
     */
    static boolean isAdaptiveLayoutEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * @return the screen's width in pixels
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
