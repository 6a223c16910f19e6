/*
 * Stand-in for the Umeng social SDK's platform list: the platforms SocialPlugin names; not the
 * vendor's code.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    SINA,
    WEIXIN
}
