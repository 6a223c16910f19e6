/*
 * Gives page script app-wide actions on the hosting activity, under the script name in JS_NAME:
 * the platform name, toasts, a loading indicator, plugin dispatch, restarts and the version name.
 * Methods that touch views or the activity lifecycle hand their work to the UI thread and return
 * at once. clientType, execPlugin and getVersionName run directly on the script-calling thread.
 */
package com.calbemex.lab.jsobjs;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.calbemex.lab.LABActivity;
import com.calbemex.lab.util.AppUtils;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.UiThreadHelper;

public class GlobalJSObj {
    public static final String JS_NAME = "GlobalJSObj";
    private static final String TAG = "GlobalJSObj";

    private LABActivity activity;
    private WebView webView;

    public GlobalJSObj(LABActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public String clientType() {
        // Fixed string that page script can compare against to pick Android-specific behavior.
        return "android";
    }

    @JavascriptInterface
    public void toast(final String msg, int duration) {
        final int realDuration;
        // A positive duration is passed to Toast unchanged, so 1 selects Toast.LENGTH_LONG; zero
        // or a negative value falls back to Toast.LENGTH_SHORT.
        if (duration > 0) {
            realDuration = duration;
        } else {
            realDuration = Toast.LENGTH_SHORT;
        }

        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, realDuration).show();
            }
        });
    }

    @JavascriptInterface
    public void showLoading(final String msg) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLoading(msg);
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading();
            }
        });
    }

    @JavascriptInterface
    public void execPlugin(String service, String action, String callbackId, String rawArgs) {
        L.i(TAG, "execPlugin() called with " +
                "service = ", service,
                ", action = ", action,
                ", callbackId = ", callbackId,
                ", rawArgs = ", rawArgs);
        // Runs on the calling thread without going through the UI thread, and hands the activity
        // this object's web view along with the callback id and the unparsed arguments.
        activity.execPlugin(webView, service, action, callbackId, rawArgs);
    }

    @JavascriptInterface
    public void restartWindowManager() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.restartWindowManager();
            }
        });
    }

    @JavascriptInterface
    public void restartApp() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // recreate builds a new activity instance, while this object keeps its references
                // to the one it was created with.
                activity.recreate();
            }
        });
    }

    @JavascriptInterface
    public String getVersionName() {
        return AppUtils.getVersionName(activity);
    }
}
