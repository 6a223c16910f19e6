/*
 * Stand-in for the Umeng analytics service: LABActivity and LABApplication's calls, which report
 * nothing here; not the vendor's code.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
    }
}
