package com.calbemex.lab.plugin;

import android.webkit.WebView;

import com.calbemex.lab.util.UiThreadHelper;

/**
 * Sends a plugin result to the page as $.lab.cbkManager.exec(callbackId, result, keep), on the UI
 * thread.
 */
public class NativeToJsCallback {

    public static void callback(final WebView webView, PluginResult result, String callbackId, boolean keepCallback) {
        final String js = "javascript:$.lab.cbkManager.exec('" + callbackId + "', " + result.getMessage() + ", " + keepCallback + ");";
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }
}
