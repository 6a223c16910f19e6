/*
 * Wraps a SocialController for one activity. openShare forwards share content to it, and login
 * turns the controller's status-only callback into a LoginCallback that also carries a message.
 */
package com.calbemex.umeng.social;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.SocialController;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

/**
 * Share and sign-in over the Umeng social service, for one activity.
 */
public class UmengSocialHelper {

    public interface LoginCallback {
        /**
         * @param status 200 on success
         */
        void onComplete(int status, String msg, Map<String, Object> data);
    }

    private final Activity activity;
    private final SocialController socialController = new SocialController();

    public UmengSocialHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param imgUrl may be null
     */
    public void openShare(Activity activity, String title, String content, String url, String imgUrl,
                          SocializeListeners.SnsPostListener listener) {
        // Shares through the activity passed in here, not the one this helper holds.
        socialController.share(activity, title, content, url, imgUrl, listener);
    }

    public void login(SHARE_MEDIA platform, final LoginCallback callback) {
        socialController.login(activity, platform, new SocializeListeners.LoginListener() {
            @Override public void onComplete(int status, Map<String, Object> data) {
                // The message is a fixed success text when status is 200 and a fixed failure text
                // for any other status; data is passed through unchanged.
                callback.onComplete(status, status == 200 ? "登录成功" : "登录失败", data);
            }
        });
    }
}
