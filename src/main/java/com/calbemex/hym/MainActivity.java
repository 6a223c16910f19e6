package com.calbemex.hym;

import com.calbemex.lab.LABActivity;
import com.calbemex.lab.plugin.PluginEntry;
import com.calbemex.plugin.avatar.AvatarPlugin;

import java.util.List;

/**
 * The main screen: the LAB windows with the plugins hym's pages call.
 */
public class MainActivity extends LABActivity {

    @Override
    protected void initPluginEntries(List<PluginEntry> dst) {
        dst.add(AvatarPlugin.createPluginEntry());
    }

    @Override
    protected void onBack() {
        checkFinish();
    }
}
