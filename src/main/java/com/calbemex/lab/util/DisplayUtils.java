/*
 * Converts between dp, sp and pixels using the system display metrics read once at class load.
 * Each result is rounded by adding 0.5 before truncating: at density 2.0, dp2px(10.3f) gives 20.6
 * + 0.5 = 21.1, so 21.
 */
package com.calbemex.lab.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DisplayUtils {
    private static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    public static int dp2px(float dpVal) {
        return (int) (displayMetrics.density * dpVal + 0.5f);
    }

    public static int px2dp(float pxVal) {
        return (int) (pxVal / displayMetrics.density + 0.5f);
    }

    public static int px2sp(float pixelValue) {
        return (int) (pixelValue / displayMetrics.scaledDensity + 0.5f);
    }

    /**
     * 将sp值转换为px值
     */
    public static int sp2px(float spValue) {
        return (int) (displayMetrics.scaledDensity * spValue + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    /**
     * Returns the longer screen side, so the value does not depend on orientation.
     */
    public static int getLength() {
        return displayMetrics.widthPixels > displayMetrics.heightPixels ?
                displayMetrics.widthPixels : displayMetrics.heightPixels;
    }
}
