/*
 * Stand-in for the Umeng social SDK's listeners: the share listener SocialPlugin implements and the
 * sign-in listener UmengSocialHelper uses; not the vendor's code.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.Map;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        /**
         * @param stCode 200 on success
         */
        void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
    }

    public interface LoginListener {
        /**
         * @param status 200 on success
         */
        void onComplete(int status, Map<String, Object> data);
    }
}
