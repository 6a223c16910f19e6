/*
 * Base activity that hosts a stack of windows. onCreate builds a WindowManager over the fragment
 * stack view, sets the root from Config, then collects plugin entries from the subclass and starts
 * the PluginManager that later serves execPlugin. A back press goes first to a full-screen view's
 * listener, then to window history, then to onBack. It also runs a counted loading dialog with a
 * timeout, a one-shot activity-result callback, and a WebViewFrameRecycler that is destroyed with
 * the activity. isDestroyed stops loading and plugin calls that arrive late.
 */
package com.calbemex.lab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.jsobjs.GlobalJSObj;
import com.calbemex.lab.plugin.PluginEntry;
import com.calbemex.lab.plugin.PluginManager;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.UiThreadHelper;
import com.calbemex.lab.widget.FragmentStackView;
import com.calbemex.lab.widget.LABLoadingWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class LABActivity extends AppCompatActivity {
    private static final String TAG = "LABActivity";
    /**
     * In milliseconds, so 30 seconds.
     */
    private static final int LOADING_TIMEOUT = 30 * 1000; // 加载最长时间

    private WindowManager wm;
    private PluginManager pluginManager;
    private WebViewFrameRecycler webViewFrameRecycler = new WebViewFrameRecycler();
    private FrameLayout fullScreenLayout;
    private OnBackPressListener fullScreenOnBackPressListener;
    private ActivityResultCallback activityResultCallback;
    private boolean isDestroyed = false;
    private Toast finishCheckToast;
    private LABLoadingWindow progressDialog;
    /**
     * Number of showLoading calls not yet matched by hideLoading.
     */
    private int loadingCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the framework from recreating saved fragments, so each onCreate
        // rebuilds the windows from the root URL.
        super.onCreate(null);
        setContentView(R.layout.activity_lab);

        fullScreenLayout = (FrameLayout) findViewById(R.id.full_screen_layout);
        wm = new WindowManager(this, getSupportFragmentManager(), (FragmentStackView) findViewById(R.id.fragment_stack_view), null, Config.getBaseUrl());
        wm.setRoot(Config.getRootType(), "root", "root", Config.getRootUrl(), null);
        List<PluginEntry> pluginEntries = new ArrayList<>();
        initPluginEntries(pluginEntries);
        // Created after the windows exist, from the entries the subclass added.
        pluginManager = new PluginManager(this, pluginEntries);
        pluginManager.init();
    }

    /**
     * 不恢复实例状态
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * 注册可用插件
     *
     * @param dst 插件列表
     */
    protected abstract void initPluginEntries(List<PluginEntry> dst);

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // A full-screen view takes back presses before window navigation. A press it does not
        // handle goes on to the windows.
        if (fullScreenOnBackPressListener != null && fullScreenOnBackPressListener.onBackPress()) {
            return;
        }
        if (wm.canGoBack()) {
            wm.goBack();
        } else {
            onBack();
        }
    }

    /**
     * Finishes by default. A subclass can override it, for example to call checkFinish.
     */
    protected void onBack() {
        finish();
    }

    /**
     * 判断是否可以退出
     */
    protected void checkFinish() {
        // The first call only shows the toast. A later call finishes if the toast view is still
        // attached, which means it is still on screen, and otherwise shows it again. So two
        // presses within the toast's short duration exit.
        if (finishCheckToast == null) {
            finishCheckToast = Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT);
            finishCheckToast.show();
        } else {
            View v = finishCheckToast.getView();
            if (v != null && v.getParent() != null) {
                finish();
            } else {
                finishCheckToast.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The recycler is torn down before super.onDestroy.
        webViewFrameRecycler.destroy();
        super.onDestroy();
        // The pending timeout is removed and then run directly, which resets the count and
        // dismisses the dialog if it is open.
        UiThreadHelper.removeCallbacks(cancelLoadingRunnable);
        cancelLoadingRunnable.run();
        pluginManager.onDestroy();
        isDestroyed = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        webViewFrameRecycler.clearWebViewFrameCache();
    }

    public GlobalJSObj newGlobalJSObj(WebView webView) {
        return new GlobalJSObj(this, webView);
    }

    /**
     * Drops every outstanding show at once. The count goes to zero and the dialog closes, however
     * many shows are pending.
     */
    private Runnable cancelLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadingCount > 0) {
                loadingCount = 0;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    public void showLoading(String msg) {
        // activity被销毁后,不再显示加载框
        if (isDestroyed) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LABLoadingWindow(this);
        }
        // A null or empty message shows the default text.
        progressDialog.setMessage(TextUtils.isEmpty(msg) ? "加载中..." : msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Each show restarts the timer, so the timeout counts from the latest show. Example: shows
        // at 0 s and 20 s with no hide dismiss the dialog at 50 s.
        loadingCount++;
        UiThreadHelper.removeCallbacks(cancelLoadingRunnable);
        // 防止忘了hideLoading导致一直转圈圈
        UiThreadHelper.postDelayedOnUiThread(cancelLoadingRunnable, LOADING_TIMEOUT);
    }

    public void hideLoading() {
        if (progressDialog != null) {
            // A hide before any dialog exists does nothing, and extra hides clamp the count at 0.
            // Example: two shows and one hide leave the count at 1, so the dialog stays open.
            loadingCount--;
            if (loadingCount <= 0) {
                loadingCount = 0;
                progressDialog.dismiss();
                UiThreadHelper.removeCallbacks(cancelLoadingRunnable);
            }
        }
    }

    public void execPlugin(WebView webView, String service, String action, String callbackId, String rawArgs) {
        // Null until onCreate has built the manager.
        if (pluginManager == null) {
            return;
        }
        // activity被销毁后,不再查找service,不再处理插件
        if (isDestroyed) {
            return;
        }
        pluginManager.exec(webView, service, action, callbackId, rawArgs);
    }

    /**
     * 重置windowManager
     */
    public void restartWindowManager() {
        wm.popAllIncludeRoot();
        // Unlike onCreate, this always uses type "WebView" and an empty last argument instead of
        // Config.getRootType() and null.
        wm.setRoot("WebView",
                "root",
                "root",
                Config.getRootUrl(), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback receives every request code and is cleared after one delivery.
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, data);
            activityResultCallback = null;
        }
    }

    public void setActivityResultCallback(ActivityResultCallback callback) {
        if (callback != null) {
            // Only one callback is held, so a new one replaces a pending one and the replacement
            // is logged.
            if (activityResultCallback != null) {
                L.w(TAG, "setActivityResultCallback activityResultCallback != null");
            }
            activityResultCallback = callback;
        }
    }

    public void startActivityForResult(ActivityResultCallback callback, Intent intent, int requestCode) {
        // Registered before the launch so the result finds it.
        setActivityResultCallback(callback);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Config.DEBUG && keyCode == KeyEvent.KEYCODE_MENU) {
            L.i(TAG, LABEventBus.getInstance().debug());
        }
        return super.onKeyDown(keyCode, event);
    }

    public WebViewFrameRecycler getWebViewFrameRecycler() {
        return webViewFrameRecycler;
    }

    public void addFullScreenView(View v, OnBackPressListener onBackPressListener) {
        // The view fills the layout, and the layout becomes visible when hidden.
        fullScreenLayout.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (fullScreenLayout.getVisibility() != View.VISIBLE) {
            fullScreenLayout.setVisibility(View.VISIBLE);
        }
        // Only one listener is kept, so the last view added takes back presses.
        fullScreenOnBackPressListener = onBackPressListener;
    }

    public void removeFullScreenView(View v) {
        fullScreenLayout.removeView(v);
        if (fullScreenLayout.getChildCount() == 0 && fullScreenLayout.getVisibility() != View.GONE) {
            fullScreenLayout.setVisibility(View.GONE);
        }
        // Removing any view clears the listener, even when other full-screen views remain.
        fullScreenOnBackPressListener = null;
    }

    public interface OnBackPressListener {
        boolean onBackPress();
    }

}
