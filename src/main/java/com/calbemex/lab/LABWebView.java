package com.calbemex.lab;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.calbemex.lab.frame.WebViewFrame;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The web view of a WebViewFrame. Child frames placed in it with its LayoutParams scroll with the
 * page.
 */
public class LABWebView extends WebView {
    private WebViewFrame webViewFrame;

    public LABWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(WebViewFrame webViewFrame) {
        this.webViewFrame = webViewFrame;
    }

    public WebViewFrame getWebViewFrame() {
        return webViewFrame;
    }

    /**
     * Called when the frame detaches: the child frames placed in the page are dropped. The frame
     * link stays, so the recycler can still find the frame after about:blank.
     */
    public void reset() {
        removeAllViews();
    }

    public void evaluateJavascript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * Resolves a relative uri against base; an absolute uri, or one without a base, is returned
     * as it is.
     */
    public static String absolutizeURI(String base, String uri) {
        if (base == null || uri == null) {
            return uri;
        }
        try {
            return new URL(new URL(base), uri).toString();
        } catch (MalformedURLException e) {
            return uri;
        }
    }

    /**
     * Places a child at left, top of the page; right and bottom are kept as its margins.
     */
    public static class LayoutParams extends AbsoluteLayout.LayoutParams {
        public int right;
        public int bottom;

        public LayoutParams(int width, int height, int left, int top, int right, int bottom) {
            super(width, height, left, top);
            this.right = right;
            this.bottom = bottom;
        }
    }
}
