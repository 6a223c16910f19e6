package com.calbemex.lab.plugin;

import android.webkit.WebView;

/**
 * The callback context of one execPlugin call.
 */
public class PluginCallbackContext extends CallbackContext {

    public PluginCallbackContext(String callbackId, WebView webView) {
        super(callbackId, webView);
    }

    /**
     * Answers a call that has no context, such as one to an unknown service.
     */
    public static void sendPluginResult(WebView webView, String callbackId, PluginResult result) {
        new PluginCallbackContext(callbackId, webView).sendResult(result);
    }
}
