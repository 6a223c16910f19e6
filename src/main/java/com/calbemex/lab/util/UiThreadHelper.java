/*
 * Runs or queues work on the Android main thread from any thread through one Handler bound to the
 * main looper. runOnUiThread runs inline when already on that thread; the post methods always
 * queue; runOnUiThreadFuture lets a background thread block on a result.
 */
package com.calbemex.lab.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class UiThreadHelper {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once on the UI thread, otherwise posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    public static void postOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static void postDelayedOnUiThread(Runnable runnable, long delayMillis) {
        uiHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        uiHandler.removeCallbacks(runnable);
    }

    /**
     * Like runOnUiThread, with a Future for the result, so another thread can wait for it.
     */
    public static <V> Future<V> runOnUiThreadFuture(Callable<V> callable) {
        FutureTask<V> task = new FutureTask<>(callable);
        // A FutureTask is itself a Runnable, so on the UI thread it completes before this returns;
        // elsewhere get() waits until the looper runs it.
        runOnUiThread(task);
        return task;
    }
}
