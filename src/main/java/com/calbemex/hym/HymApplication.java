/*
 * Registers three native frame classes under string names, after whatever the LAB base application
 * registers itself.
 */
package com.calbemex.hym;

import com.calbemex.hym.frame.FriendListFrame;
import com.calbemex.hym.frame.chat.ChatFrame;
import com.calbemex.lab.FrameHelper;
import com.calbemex.lab.LABApplication;
import com.calbemex.labezviz.EzvizVideoFrame;

/**
 * The hym application: the LAB framework with hym's own native frames.
 */
public class HymApplication extends LABApplication {

    @Override
    protected void onRegisterNativeFrames() {
        // Calling the parent first keeps the base application's own frame registrations in place
        // alongside these.
        super.onRegisterNativeFrames();
        FrameHelper.registerNativeFrame("FriendListFrame", FriendListFrame.class);
        FrameHelper.registerNativeFrame("ChatFrame", ChatFrame.class);
        FrameHelper.registerNativeFrame("EzvizVideoFrame", EzvizVideoFrame.class);
    }
}
