/*
 * Stand-in for the Umeng social SDK's shared entity: what one share call was given; not the
 * vendor's code.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
    public final String title;
    public final String content;
    public final String url;
    public final String imgUrl;

    public SocializeEntity(String title, String content, String url, String imgUrl) {
        this.title = title;
        this.content = content;
        this.url = url;
        this.imgUrl = imgUrl;
    }
}
