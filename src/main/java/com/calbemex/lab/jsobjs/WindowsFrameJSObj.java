/*
 * Gives a page the window manager script object of a windows frame; it is built once in the
 * constructor from this page's web view, and every call returns that same instance.
 */
package com.calbemex.lab.jsobjs;

import android.webkit.JavascriptInterface;

import com.calbemex.lab.LABWebView;
import com.calbemex.lab.frame.WindowsFrame;

public class WindowsFrameJSObj {
    private WindowsFrame windowsFrame;
    private LABWebView webView;
    private WindowManagerJSObj windowManagerJSObj;

    public WindowsFrameJSObj(WindowsFrame windowsFrame, LABWebView webView) {
        this.windowsFrame = windowsFrame;
        this.webView = webView;
        windowManagerJSObj = windowsFrame.newWindowManagerJSObj(webView);
    }

    @JavascriptInterface
    public WindowManagerJSObj getWindowManagerJSObj() {
        return windowManagerJSObj;
    }
}
