/*
 * Exposes the web-view frame that hosts a page to that page, under the script name in JS_NAME: its
 * id, reload, Ptr install and control, and a loading indicator. Actions are handed to the UI
 * thread and return immediately. getFrameId and isPtrInstalled answer directly on the
 * script-calling thread.
 */
package com.calbemex.lab.jsobjs;

import android.webkit.JavascriptInterface;

import com.calbemex.lab.LABWebView;
import com.calbemex.lab.PtrManager;
import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.util.UiThreadHelper;

public class WebViewFrameJSObj {
    public static final String JS_NAME = "__Frame";
    private WebViewFrame webViewFrame;
    private LABWebView webView;

    public WebViewFrameJSObj(WebViewFrame webViewFrame, LABWebView webView) {
        this.webViewFrame = webViewFrame;
        this.webView = webView;
    }

    @JavascriptInterface
    public String getFrameId() {
        return webViewFrame.getId();
    }

    @JavascriptInterface
    public void reload() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewFrame.reload();
            }
        });
    }

    @JavascriptInterface
    public void installPtr(final int topType, final int bottomType, final int distance) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The top type, bottom type and distance pass through unchanged; the frame decides
                // what they mean.
                webViewFrame.installPtr(topType, bottomType, distance);
            }
        });
    }

    @JavascriptInterface
    public boolean isPtrInstalled() {
        // Answered on the calling thread, so the answer can be false while an installPtr call is
        // still waiting on the UI thread.
        return webViewFrame.isPtrInstalled();
    }

    @JavascriptInterface
    public void ptrRefreshComplete(final String direction) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Ptr manager is fetched when the work runs on the UI thread; if the frame has
                // none, the call does nothing.
                PtrManager ptrManager = webViewFrame.getPtrManager();
                if (ptrManager != null) {
                    ptrManager.refreshComplete(direction);
                }
            }
        });
    }

    @JavascriptInterface
    public void ptrAutoRefresh(final String direction) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same null guard as ptrRefreshComplete, with the direction passed as given.
                PtrManager ptrManager = webViewFrame.getPtrManager();
                if (ptrManager != null) {
                    ptrManager.autoRefresh(direction);
                }
            }
        });
    }

    @JavascriptInterface
    public void showLoading() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewFrame.showLoading();
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewFrame.hideLoading();
            }
        });
    }
}
