/*
 * Starts the Androidpn push server on the first call; the public static flag makes later calls
 * no-ops until it is cleared.
 */
package com.calbemex.labezviz;

import android.content.Context;

import com.videogo.androidpn.AndroidpnUtils;

public class EzvizHelper {

    public static boolean isPushServerStart;

    public static void startPushServer(Context context) {
        if (!isPushServerStart) {
            AndroidpnUtils.startPushServer(context);
            isPushServerStart = true;
        }
    }

}
