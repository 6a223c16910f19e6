package com.calbemex.lab.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class MiscUtils {

    /**
     * True when this process is the application's own, the one named after its package.
     */
    public static boolean isDefaultProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }
}
