/*
 * Supplies four plugin entries to the LAB activity and owns one UmengSocialHelper that the social
 * host interface hands out. It also sends every back press straight to checkFinish.
 */
package com.calbemex.hym;

import com.calbemex.lab.LABActivity;
import com.calbemex.lab.plugin.PluginEntry;
import com.calbemex.plugin.avatar.AvatarPlugin;
import com.calbemex.plugin.photoview.PhotoViewPlugin;
import com.calbemex.plugin.qrcode.QRCodePlugin;
import com.calbemex.plugin.social.SocialPlugin;
import com.calbemex.plugin.social.UmengSocialHost;
import com.calbemex.umeng.social.UmengSocialHelper;

import java.util.List;

/**
 * The main screen: the LAB windows with the plugins hym's pages call.
 */
public class MainActivity extends LABActivity implements UmengSocialHost {
    /**
     * Built once with this activity and returned by every getUmengSocialHelper call, so all
     * callers share one helper for the activity's life.
     */
    private final UmengSocialHelper umengSocialHelper = new UmengSocialHelper(this);

    @Override
    protected void initPluginEntries(List<PluginEntry> dst) {
        // Entries are appended to the list the base activity passes in, in the order written here.
        dst.add(AvatarPlugin.createPluginEntry());
        dst.add(PhotoViewPlugin.createPluginEntry());
        dst.add(QRCodePlugin.createPluginEntry());
        dst.add(SocialPlugin.createPluginEntry());
    }

    @Override
    public UmengSocialHelper getUmengSocialHelper() {
        return umengSocialHelper;
    }

    @Override
    protected void onBack() {
        // Each back press is handed to the base activity's checkFinish.
        checkFinish();
    }
}
