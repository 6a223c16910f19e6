/*
 * Exposes @JavascriptInterface methods to page scripts. Subscribe, unsubscribe and post are
 * forwarded to the owning WebViewFrame, while removeStickyEvent goes straight to the LABEventBus
 * singleton. The WebView calls these methods on a background thread, not on the UI thread.
 */
package com.calbemex.lab.eventbus;

import android.webkit.JavascriptInterface;

import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.util.L;

public class EventBusJSInterface {
    public static final String JS_NAME = "__EventBus";
    private WebViewFrame webViewFrame;

    public EventBusJSInterface(WebViewFrame webViewFrame) {
        this.webViewFrame = webViewFrame;
    }

    @JavascriptInterface
    public void subscribe(String eventType, boolean isSticky) {
        webViewFrame.webViewSubscribe(eventType, isSticky);
    }

    @JavascriptInterface
    public void unsubscribe(String eventType) {
        webViewFrame.webViewUnsubscribe(eventType);
    }

    @JavascriptInterface
    public void post(String eventType, String argumentsText) {
        webViewFrame.webViewPost(eventType, argumentsText);
    }

    @JavascriptInterface
    public void removeStickyEvent(String eventType) {
        L.i(JS_NAME, "removeStickyEvent eventType=", eventType);
        LABEventBus.getInstance().removeStickyEvent(eventType);
    }
}
