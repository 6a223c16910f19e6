/*
 * Pools up to six WebViewFrame objects for reuse. obtainWebViewFrame takes the most recently
 * cached frame, or builds a new one when the cache is empty. recycleWebViewFrame does not cache
 * the frame itself: it loads about:blank into the frame's web view and installs recycleClient.
 * That client's doUpdateVisitedHistory callback puts the frame in the cache once the blank page is
 * reached. The cache list is the lock for every read and write, and destroy sets a flag that stops
 * further recycling and empties the cache.
 */
package com.calbemex.lab;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.util.L;

import java.util.ArrayList;

/**
 * WebView复用
 */
public class WebViewFrameRecycler {

    private static final String TAG = "WebViewFrameRecycler";

    //缓存WebViewFrame的最大数量
    private static final int MAX_CACHE_SIZE = 6;

    /**
     * Serves as its own monitor. The size check in recycleWebViewFrame and the add in
     * recycleClient take the lock separately, so the limit is checked again when the frame is
     * actually added.
     */
    private final ArrayList<WebViewFrame> webViewFrameCache = new ArrayList<>();

    /**
     * Set by destroy. Once true, recycle requests are ignored, and pending callbacks only detach
     * their client without caching anything.
     */
    private boolean isDestroyed;

    public WebViewFrame obtainWebViewFrame() {
        synchronized (webViewFrameCache) {
            WebViewFrame frame;
            if (webViewFrameCache.isEmpty()) {
                L.i(TAG, "obtainWebViewFrame new instance");
                frame = new WebViewFrame();
            }
            else {
                L.d(TAG, "obtainWebViewFrame from cache");
                // Takes from the end, so the most recently recycled frame is handed out first and
                // the list never shifts.
                frame = webViewFrameCache.remove(webViewFrameCache.size() - 1);
            }
            return frame;
        }
    }

    public void recycleWebViewFrame(WebViewFrame frame) {
        if (!Config.useWebViewFrameRecycler()) {
            L.v(TAG, "recycleWebViewFrame !Config.useWebViewFrameRecycler()");
            return;
        }
        if (isDestroyed) {
            L.e(TAG, "recycleWebViewFrame isDestroyed");
            return;
        }
        LABWebView webView = frame.getWebView();
        if (webView != null) {
            synchronized (webViewFrameCache) {
                L.d(TAG, "recycleWebViewFrame webViewFrameCache.size()=", webViewFrameCache.size());
                // First check against the limit. With six frames cached, the web view is left
                // untouched and the frame is dropped. A frame whose web view is null is likewise
                // never cached.
                if (webViewFrameCache.size() >= MAX_CACHE_SIZE) {
                    //放不进去就返回
                    return;
                }
            }
            // The blank load is what later triggers recycleClient.doUpdateVisitedHistory, so the
            // client must be installed on this same view.
            webView.loadUrl("about:blank");
            webView.setWebViewClient(recycleClient); //重新设置的client最终会在doUpdateVisitedHistory中调用
        }
    }

    public void clearWebViewFrameCache() {
        synchronized (webViewFrameCache) {
            webViewFrameCache.clear();
        }
    }

    public void destroy() {
        isDestroyed = true;
        clearWebViewFrameCache();
    }

    // 当webView加载about:blank页的时候会回调这个方法
    private final WebViewClient recycleClient = new WebViewClient() {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            L.d(TAG, "recycleClient doUpdateVisitedHistory() url = ", url,
                    ", isReload = ", isReload, " isDestroyed=", isDestroyed);
            if (isDestroyed) {
                // The client is removed so later navigations in this view no longer reach this
                // callback.
                view.setWebViewClient(null);
                return;
            }
            if ("about:blank".equals(url)) {
                view.setWebViewClient(null);
                synchronized (webViewFrameCache) {
                    L.d(TAG, "recycleClient doUpdateVisitedHistory webViewFrameCache.size()=", webViewFrameCache.size());
                    // Second check, because other frames may have been added between the request
                    // and this callback. For example, two requests made while five frames are
                    // cached both pass the first check; the first callback fills the cache to six,
                    // and the second frame is dropped.
                    if (webViewFrameCache.size() < MAX_CACHE_SIZE) {
                        view.clearHistory();
                        view.clearView();
                        // The cast holds because recycleClient is only installed by
                        // recycleWebViewFrame on a LABWebView.
                        LABWebView webView = (LABWebView) view;
                        WebViewFrame frame = webView.getWebViewFrame();
                        if (frame != null) {
                            webViewFrameCache.add(frame);
                        }
                    }
                }
            }
        }
    };
}
