package com.calbemex.lab.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helper on the application context that init gives.
 */
public class T {
    private static Context context;

    public static void init(Context context) {
        T.context = context.getApplicationContext();
    }

    public static void showShort(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
