/*
 * Every level method checks one shared static flag first, so when logging is off the message parts
 * are never concatenated. When it is on, the joined text goes to the matching android.util.Log
 * call under the given tag.
 */
package com.calbemex.lab.util;

import android.util.Log;

/**
 * Log helper: the message parts are joined into one line, and nothing is logged unless
 * setAllLevelLoggable(true) was called.
 */
public class L {
    /**
     * Off until setAllLevelLoggable is called; this one flag controls every level.
     */
    private static boolean loggable = false;

    public static void setAllLevelLoggable(boolean allLevelLoggable) {
        loggable = allLevelLoggable;
    }

    /**
     * Appends each part with no separator and writes null parts as "null"; for example ("id=", 5)
     * gives "id=5".
     */
    private static String join(Object... msg) {
        StringBuilder sb = new StringBuilder();
        for (Object o : msg) {
            sb.append(o);
        }
        return sb.toString();
    }

    public static void v(String tag, Object... msg) {
        if (loggable) {
            Log.v(tag, join(msg));
        }
    }

    public static void d(String tag, Object... msg) {
        if (loggable) {
            Log.d(tag, join(msg));
        }
    }

    public static void i(String tag, Object... msg) {
        if (loggable) {
            Log.i(tag, join(msg));
        }
    }

    public static void w(String tag, Object... msg) {
        if (loggable) {
            Log.w(tag, join(msg));
        }
    }

    public static void e(String tag, Object... msg) {
        if (loggable) {
            Log.e(tag, join(msg));
        }
    }

    /**
     * The throwable goes to Log.e as its own argument, so its stack trace is logged after the
     * joined message.
     */
    public static void e(String tag, Throwable tr, Object... msg) {
        if (loggable) {
            Log.e(tag, join(msg), tr);
        }
    }
}
