// Stand-in for the Ezviz SDK's AndroidpnUtils: the push service, here only counting its starts; not the vendor's code.
package com.videogo.androidpn;

import android.content.Context;

public class AndroidpnUtils {

    private static int startCount;

    public static synchronized void startPushServer(Context context) {
        startCount++;
    }

    /** How many times startPushServer ran in this process. */
    public static synchronized int getStartCount() {
        return startCount;
    }
}
