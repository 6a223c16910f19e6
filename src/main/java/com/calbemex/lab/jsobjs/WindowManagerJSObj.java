/*
 * Exposes one window manager to page script under the script name in JS_NAME: push, replace,
 * several pop forms, opening a hidden window, show, hide and access to the parent manager. Each
 * action is handed to the UI thread and returns at once, with no result reported back to script.
 * getParentWindowManagerJSObj answers on the calling thread, and script can call it repeatedly to
 * reach enclosing managers one level at a time.
 */
package com.calbemex.lab.jsobjs;

import android.webkit.JavascriptInterface;

import com.calbemex.lab.LABWebView;
import com.calbemex.lab.WindowManager;
import com.calbemex.lab.util.UiThreadHelper;

public class WindowManagerJSObj {
    public static final String JS_NAME = "WindowMgrJSObj";
    /**
     * Used only to bind the parent manager's script object to this same page.
     */
    private LABWebView webView;
    private WindowManager windowManager;

    public WindowManagerJSObj(WindowManager windowManager, LABWebView webView) {
        this.webView = webView;
        this.windowManager = windowManager;
    }

    @JavascriptInterface
    public void push(final String typeName, final String id, final String name, final String uri, final String extInfo) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.push(typeName, id, name, uri, extInfo);
            }
        });
    }

    @JavascriptInterface
    public void replace(final String typeName, final String id, final String name, final String uri, final String extInfo) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.replace(typeName, id, name, uri, extInfo);
            }
        });
    }

    @JavascriptInterface
    public void pop() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.pop();
            }
        });
    }

    @JavascriptInterface
    public void pop(final String id, final boolean include) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id and include flag pass through as given; the manager decides which windows
                // the pop removes.
                windowManager.pop(id, include);
            }
        });
    }

    @JavascriptInterface
    public void popAll() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.popAll();
            }
        });
    }

    @JavascriptInterface
    public void popByIndex(final int index, final boolean include) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Like pop by id, except the target is chosen by index.
                windowManager.popByIndex(index, include);
            }
        });
    }

    @JavascriptInterface
    public void popByCount(final int count) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.popByCount(count);
            }
        });
    }

    @JavascriptInterface
    public void openHideWindow(final String typeName, final String id, final String name, final String uri, final String extInfo) {
        // Goes through the activity's runOnUiThread rather than UiThreadHelper; from a script
        // thread, Activity.runOnUiThread posts the work to the UI thread.
        windowManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.openHideWindow(typeName, id, name, uri, extInfo);
            }
        });
    }

    @JavascriptInterface
    public void show(final String id) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.show(id);
            }
        });
    }

    @JavascriptInterface
    public void hide(final String id) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                windowManager.hide(id);
            }
        });
    }

    @JavascriptInterface
    public WindowManagerJSObj getParentWindowManagerJSObj() {
        // Returns null when there is no parent manager. Otherwise it builds a new script object
        // for the parent on every call, bound to this object's web view.
        return windowManager.getParentWindowManager() == null ? null : windowManager.getParentWindowManager().newWindowManagerJSObj(webView);
    }
}
