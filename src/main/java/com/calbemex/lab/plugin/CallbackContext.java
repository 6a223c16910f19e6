/*
 * Wraps one callback id and the WebView that issued it. Every success and error overload goes
 * through sendResult, which decides once, under the object lock, whether the callback is now
 * finished. The keep type chosen at construction either leaves that decision to each PluginResult
 * or fixes it to finish or stay open. Delivery goes to executeResult. It is skipped when the id
 * was rejected or the WebView has been collected, but the finished state is still updated in those
 * cases.
 */
package com.calbemex.lab.plugin;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.calbemex.lab.util.L;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private static final String TAG = "CallbackContext";

    /**
     * Keep types: 0 follows each result's own keep-callback flag, 1 finishes on the first result,
     * 2 never finishes; setKeepCallbackType rejects anything outside 0..2.
     */
    public static final int KEEP_TYPE_BY_RESULT = 0;
    public static final int KEEP_TYPE_FALSE = 1;
    public static final int KEEP_TYPE_TRUE = 2;
    private String callbackId;

    /**
     * Held weakly so a pending callback does not keep the WebView reachable; sendResult drops the
     * result once the reference has been cleared.
     */
    private WeakReference<WebView> webViewRef;


    /**
     * Written only inside sendResult under the object lock; once true, every later result is
     * logged and dropped.
     */
    private boolean finished;

    private int keepCallbackType;


    public CallbackContext(String callbackId, WebView webView) {
        this(callbackId, webView, KEEP_TYPE_BY_RESULT);
    }

    /**
     * The WebView null check runs before the id check, so a null WebView throws even when the id
     * is invalid. An invalid id leaves callbackId and webViewRef null, and sendResult relies on
     * the null callbackId to return before touching webViewRef.
     */
    public CallbackContext(String callbackId, WebView webView, int keepCallbackType) {

        if (webView == null) {
            throw new NullPointerException("webView == null");
        }
        setKeepCallbackType(keepCallbackType);
        if (isInvalidCallbackId(callbackId)) {
            L.i(TAG,"CallbackContext isInvalidCallbackId(callbackId)");
            return;
        }
        this.callbackId = callbackId;
        this.webViewRef = new WeakReference<WebView>(webView);
    }

    /**
     * TextUtils.isEmpty covers null as well as "", so null, "" and the literal text "NULL" all
     * mean there is no callback to answer.
     */
    public static boolean isInvalidCallbackId(String callbackId) {
        return TextUtils.isEmpty(callbackId) || "NULL".equals(callbackId);
    }


    public boolean isFinished() {
        return this.finished;
    }


    public String getCallbackId() {
        return callbackId;
    }


    protected void sendResult(PluginResult pluginResult) {
        L.i(TAG,"sendResult pluginResult=",pluginResult);
        boolean keepCallBack = true;
        // The lock makes the check and update of finished one step, so two threads sending results
        // for the same context cannot both pass as unfinished. Example: with KEEP_TYPE_BY_RESULT
        // and a result whose keep flag is false, finished becomes true and keepCallBack false, and
        // the next result takes the warning branch.
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "Attempted to send a second callback for ID: " + callbackId + "\nResult was: " + pluginResult.getMessage());
                return;
            } else {
                if (keepCallbackType == KEEP_TYPE_BY_RESULT) {
                    finished = !pluginResult.getKeepCallback();
                } else {
                    finished = keepCallbackType == KEEP_TYPE_FALSE;
                }
            }
            // With KEEP_TYPE_TRUE, finished stays false, so every result is sent with keepCallBack
            // true.
            keepCallBack = !finished;
        }

        // Checked after the finished bookkeeping, so a context built with an invalid id still
        // becomes finished but never sends anything.
        if (callbackId == null) {
            L.i(TAG,"sendResult callbackId == null");
            return;
        }
        final WebView webView = webViewRef.get();
        if (webView == null) {
            L.w(TAG, "sendResult webViewRef.get() == null");
            return;
        }
        executeResult(webView, pluginResult, callbackId, keepCallBack);
    }

    /**
     * Protected delivery step that subclasses can override; by default it hands everything to
     * NativeToJsCallback.callback.
     */
    protected void executeResult(WebView webView, PluginResult pluginResult, String callbackId, boolean keepCallBack) {
        NativeToJsCallback.callback(webView, pluginResult, callbackId, keepCallBack);
    }

    public void success(JSONObject message) {
        sendResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success() {
        sendResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String code, String msg, Object data) {
        sendResult(new PluginResult(PluginResult.Status.OK, code, msg, data));
    }

    public void error(JSONObject message) {
        sendResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(String message) {
        sendResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(int message) {
        sendResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public int getKeepCallbackType() {
        return keepCallbackType;
    }

    /**
     * Can change the type after construction; this affects only results sent afterwards, and a
     * context that has already finished stays finished.
     */
    public void setKeepCallbackType(int keepCallbackType) {
        if (keepCallbackType < KEEP_TYPE_BY_RESULT || keepCallbackType > KEEP_TYPE_TRUE) {
            throw new IllegalArgumentException("keepCallbackType < KEEP_TYPE_BY_RESULT || keepCallbackType > KEEP_TYPE_TRUE");
        }

        this.keepCallbackType = keepCallbackType;
    }
}
