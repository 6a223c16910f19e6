/*
 * Plugin registered as "app-social" that offers sharing and third-party login through the
 * UmengSocialHelper of the host activity. execute requires that activity to implement
 * UmengSocialHost and to return a non-null helper, otherwise it throws; it then dispatches "share"
 * or "login" and returns false for any other action. Both operations parse their arguments on the
 * calling thread, so malformed JSON surfaces as a JSONException from execute, and run the helper
 * call on the UI thread, with results reaching the callback context asynchronously.
 */
package com.calbemex.plugin.social;

import com.calbemex.lab.plugin.LABPlugin;
import com.calbemex.lab.plugin.PluginCallbackContext;
import com.calbemex.lab.plugin.PluginEntry;
import com.calbemex.lab.util.L;
import com.calbemex.umeng.social.UmengSocialHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPlugin extends LABPlugin {
    private static final String TAG = "SocialPlugin";

    public static PluginEntry createPluginEntry() {
        return new PluginEntry("app-social", SocialPlugin.class, false);
    }

    @Override
    public boolean execute(String action, JSONArray args, final PluginCallbackContext callbackContext) throws JSONException {
        // These checks throw unchecked exceptions straight out of execute; the callback context is
        // not invoked for them.
        if(!(activity instanceof UmengSocialHost)) {
            throw new RuntimeException("activity必须实现UmengSocialHost");
        }

        final UmengSocialHelper umengSocialHelper = ((UmengSocialHost)activity).getUmengSocialHelper();
        if(umengSocialHelper == null) {
            throw new RuntimeException("umengSocialHelper == null");
        }

        boolean handled = true;
        if("share".equals(action)) {
            share(umengSocialHelper, args, callbackContext);
        }else if("login".equals(action)) {
            login(umengSocialHelper, args, callbackContext);
        }else {
            handled = false;
        }
        return handled;
    }

    /**
     * 参数0:JSON对象{title:"标题", content:"详细内容", url:"URL", imgUrl:"分享的图片"}
     *
     */
    private void share(final UmengSocialHelper umengSocialHelper, JSONArray args, final PluginCallbackContext callbackContext) throws JSONException {
        JSONObject shareContent = args.getJSONObject(0);
        final String title = shareContent.getString("title");
        final String content = shareContent.getString("content");
        final String url = shareContent.getString("url");
        // imgUrl is the only optional field; title, content and url must all be present or
        // getString throws.
        final String imgUrl;
        if(shareContent.has("imgUrl")) {
            imgUrl = shareContent.getString("imgUrl");
        }else {
            imgUrl = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                umengSocialHelper.openShare(activity,
                        title,
                        content,
                        url,
                        imgUrl,
                        new SocializeListeners.SnsPostListener() {
                            // Nothing is sent when sharing starts; the page hears only the final
                            // outcome.
                            @Override public void onStart() {}

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity socialEntity) {
                                // Only status 200 counts as success; any other code is reported as
                                // a plain error string without the code itself.
                                if(stCode == 200) {
                                    callbackContext.success("分享成功");
                                }else {
                                    callbackContext.error("分享失败");
                                }
                            }

                        });
            }
        });
    }

    private void login(final UmengSocialHelper umengSocialHelper, JSONArray args, final PluginCallbackContext callbackContext) throws JSONException {
        // The name is trimmed and compared case-insensitively, so " weixin " selects WEIXIN.
        String platform = args.getString(0).trim();
        SHARE_MEDIA media = null;
        if("QQ".equalsIgnoreCase(platform)) {
            media = SHARE_MEDIA.QQ;
        }else if("SINA".equalsIgnoreCase(platform)) {
            media = SHARE_MEDIA.SINA;
        }else if("WEIXIN".equalsIgnoreCase(platform)) {
            media = SHARE_MEDIA.WEIXIN;
        }else {
            // Unsupported names fail at once on the calling thread, before any UI work is
            // scheduled.
            callbackContext.error("不支持的平台:" + platform);
            return;
        }
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables, and media is assigned in several branches.
        final SHARE_MEDIA finalMedia = media;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                umengSocialHelper.login(finalMedia, new UmengSocialHelper.LoginCallback() {
                    @Override
                    public void onComplete(int status, String msg, Map<String, Object> data) {
                        L.i(TAG, "onComplete status=", status, " msg=", msg, " data=", data);
                        if(data != null) {
                            // Each value is replaced in place by its String.valueOf text, so
                            // numbers and nested objects reach the JSON as strings, and a null
                            // value becomes "null".
                            for(Map.Entry<String, Object> entry : data.entrySet()) {
                                entry.setValue(String.valueOf(entry.getValue()));
                            }
                        }

                        // The status goes out as a decimal string, and a null map is passed as
                        // null rather than as an empty object.
                        callbackContext.success(Integer.toString(status), msg, data != null ? new JSONObject(data) : null);
                    }
                });
            }
        });
    }

}
