/*
 * Lets page script in a web view manage the frames of the window that owns one bound frame, under
 * the script name held in JS_NAME. Script calls arrive off the UI thread, so every method except
 * getCurFrameId hands its work to the UI thread. That work reads the bound frame's window at that
 * moment, then logs and drops the call if there is none. Only open waits for a result; the other
 * methods return at once, so script never learns whether the action took effect.
 */
package com.calbemex.lab.jsobjs;

import android.webkit.JavascriptInterface;

import com.calbemex.lab.Frame;
import com.calbemex.lab.FramePositionParams;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Window;
import com.calbemex.lab.plugin.CallbackContext;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.UiThreadHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class FrameManagerJSObj {
    public static final String JS_NAME = "FrameMgrJSObj";
    private static final String TAG = "FrameManagerJSObj";

    /**
     * Web view this object is exposed to; open uses it to build the returned script object and to
     * send callback results back into the page.
     */
    private LABWebView webView;
    /**
     * Frame whose window is looked up again on every call instead of being cached, so each call
     * sees the window as it is when the UI thread runs the work, possibly null.
     */
    private Frame frame;

    public FrameManagerJSObj(Frame frame, LABWebView webView) {
        this.webView = webView;
        this.frame = frame;
    }

    @JavascriptInterface
    public String getCurFrameId() {
        // Answered directly on the script-calling thread, without going through the UI thread.
        return frame.getId();
    }

    /**
     * Blocks the calling script thread until the UI thread has opened the frame, then returns a
     * script object for it, or null on any failure. All six position values arrive in web view
     * units and go to the six-value FramePositionParams conversion unchanged.
     */
    @JavascriptInterface
    public Object open(final String typeName, final String id, final String name,
                       final String uri,
                       final int left, final int top, int width, final int height, final int right, final int bottom,
                       final String cbkId, final String extInfo,
                       boolean hidden) {

        L.i(TAG, "open() called with " +
                "typeName = ", typeName,
                ", id = ", id,
                ", name = ", name,
                ", uri = ", uri,
                ", left = ", left,
                ", top = ", top,
                ", width = ", width,
                ", height = ", height,
                ", right = ", right,
                ", bottom = ", bottom,
                ", cbkId = ", cbkId,
                ", extInfo = ", extInfo,
                ", hidden = ", hidden);

        Future<Frame> future = UiThreadHelper.runOnUiThreadFuture(new Callable<Frame>() {
            @Override
            public Frame call() throws Exception {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "open call window == null");
                    return null;
                }
                // When CallbackContext treats cbkId as invalid, the callback stays null and the
                // opened frame has nothing to report results through.
                Frame.CallbackInterface callback = null;
                if (!CallbackContext.isInvalidCallbackId(cbkId)) {
                    callback = new Frame.CallbackInterface() {
                        @Override
                        public void execute(JSONObject data, int keep) {
                            // Each result runs the page's callback manager with the same id, the
                            // JSON written out as a literal and keep as given; for id "c1", data
                            // {"ok":true} and keep 1 the script is exec('c1', {"ok":true}, 1).
                            webView.loadUrl("javascript:$.lab.cbkManager.exec('" + cbkId + "', " + data + ", " + keep + ");");
                        }
                    };
                }
                return window.openFrame(frame, typeName, id, name, uri,
                        FramePositionParams.fromWebViewUnit(left, top, width, height, right, bottom),
                        callback,
                        extInfo, hidden);
            }
        });

        try {
            // get() waits for the UI-thread work to finish. If the window was missing, the Future
            // yields null and the dereference throws. The catch below turns that into a null
            // return, as it does for any exception from openFrame or from the wait.
            return future.get().newJavascriptInterface(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @JavascriptInterface
    public void close(final String id) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "close window == null");
                    return;
                }
                window.closeFrame(id);
            }
        });
    }

    /**
     * Takes only left, top, width and height, so it uses the four-value conversion rather than the
     * six-value one used by open.
     */
    @JavascriptInterface
    public void resize(final String id, final int left, final int top, final int width, final int height) {
        L.i(TAG, "resize() called with id = ", id, ", left = ", left, ", top = ", top, ", width = ", width, ", height = ", height, "");
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "resize window == null");
                    return;
                }
                window.resizeFrame(id, FramePositionParams.fromWebViewUnit(left, top, width, height));
            }
        });
    }

    @JavascriptInterface
    public void show(final String id) {
        L.i(TAG, "show id=", id);
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "show window == null");
                    return;
                }
                window.showFrame(id);
            }
        });
    }

    @JavascriptInterface
    public void hide(final String id) {
        L.i(TAG, "hide id=", id);
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "hide window == null");
                    return;
                }
                window.hideFrame(id);
            }
        });
    }

    @JavascriptInterface
    public void setFocusFrame(final String id) {
        L.i(TAG, "setFocusFrame id=", id);
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "setFocusFrame window == null");
                    return;
                }
                window.setFocusFrame(id);
            }
        });
    }

    /**
     * Settings for both sides are passed together, so the window installs the left and right
     * drawers in one UI-thread step; the widths are floats passed through unconverted.
     */
    @JavascriptInterface
    public void installDrawer(final String lType, final String lUri, final float lWidth,
                              final String rType, final String rUri, final float rWidth,
                              final String tag) {

        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "installDrawer window == null");
                    return;
                }
                window.installDrawer(lType, lUri, lWidth, rType, rUri, rWidth, tag);
            }
        });
    }

    /**
     * Acts on the window's drawer and takes no id, so it never targets a single frame.
     */
    @JavascriptInterface
    public void uninstall() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "uninstall window == null");
                    return;
                }
                window.uninstallDrawer();
            }
        });
    }

    @JavascriptInterface
    public void evaluateFrameScript(final String id, final String js) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "evaluateFrameScript window == null");
                    return;
                }
                window.evaluateFrameScript(id, js);
            }
        });
    }

    /**
     * The method name and raw argument string reach the window unparsed, along with the target
     * frame id.
     */
    @JavascriptInterface
    public void frameExecute(final String id, final String methodName, final String rawArgs) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = frame.getWindow();
                if (window == null) {
                    L.e(TAG, "frameExecute window == null");
                    return;
                }
                window.frameExecute(id, methodName, rawArgs);
            }
        });
    }
}
