package com.calbemex.plugin.social;

import com.calbemex.umeng.social.UmengSocialHelper;

/**
 * Implemented by the activity hosting SocialPlugin, which must return a non-null helper.
 */
public interface UmengSocialHost {
    UmengSocialHelper getUmengSocialHelper();
}
