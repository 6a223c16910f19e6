package com.calbemex.hym;

import com.calbemex.lab.LABApplication;

/**
 * The hym application: the LAB framework with hym's own native frames.
 */
public class HymApplication extends LABApplication {

    @Override
    protected void onRegisterNativeFrames() {
        super.onRegisterNativeFrames();
    }
}
