/*
 * WebViewClient that hands tel: links to the activity, cancels loads on SSL errors, and lets
 * LABResourceManager answer resource requests.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbemex.lab.util.L;
import com.calbemex.lab.util.LABResourceManager;

public class LABWebViewClient extends WebViewClient {
    private static final String TAG = "LABWebViewClient";

    private Activity activity;

    public LABWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // tel: URLs open through ACTION_VIEW, and returning true stops the WebView from loading
        // them. Other URLs return false and load in the WebView.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        L.w(TAG, "onReceivedSslError error=", error);
        // 拒绝无效证书
        handler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null result makes the WebView load the URL normally over the network.
        return LABResourceManager.loadResource(url);
    }
}
