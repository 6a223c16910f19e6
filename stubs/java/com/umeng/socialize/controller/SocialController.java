/*
 * Stand-in for the Umeng social SDK's share and sign-in service (the vendor's servers and the
 * platform apps are not here); not the vendor's code. A share keeps what it was given in
 * lastShared and answers 200; a sign-in answers 200 with data naming the platform asked for.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

public class SocialController {
    /**
     * The last share's content, for tests.
     */
    public static SocializeEntity lastShared;

    /**
     * No share board here, so no platform is picked: the listener gets a null platform.
     */
    public void share(Activity activity, String title, String content, String url, String imgUrl,
                      SocializeListeners.SnsPostListener listener) {
        lastShared = new SocializeEntity(title, content, url, imgUrl);
        listener.onStart();
        listener.onComplete(null, 200, lastShared);
    }

    public void login(Activity activity, SHARE_MEDIA platform, SocializeListeners.LoginListener listener) {
        Map<String, Object> data = new HashMap<>();
        data.put("platform", platform.name());
        listener.onComplete(200, data);
    }
}
