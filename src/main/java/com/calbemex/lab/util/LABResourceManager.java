/*
 * Serves WebView requests from bundled assets. The URL path, without its leading slash, is used as
 * the asset name when it starts with "Public". Paths that fail to open are remembered in a shared
 * LRU set, so later requests skip the asset lookup. init must have run before a request reaches
 * the asset step, and every miss returns null.
 */
package com.calbemex.lab.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import com.calbemex.lab.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LABResourceManager {
    private static final String TAG = "LABResourceManager";
    private static final String RESOURCE_PREFIX = "Public";
    private static AssetManager assetManager;
    /**
     * Holds up to 512 missing asset paths; the Boolean is only a presence marker.
     */
    private static LruCache<String, Boolean> notFoundCache = new LruCache<String, Boolean>(512);

    public static void init(Context context) {
        assetManager = context.getAssets();
    }

    public static WebResourceResponse loadResource(String url) {

        // When remote templates are enabled, no local asset is ever served.
        if (Config.isLoadRemoteTpl()) {
            return null;
        }

        String resKey;
        try {
            resKey = new URL(url).getPath();
        } catch (MalformedURLException e) {
            if (Config.DEBUG) {
                L.e(TAG, "loadResource new URL(url)", e);
            }
            return null;
        }

        if (TextUtils.isEmpty(resKey)) {
            return null;
        }

        if (resKey.startsWith("/")) {
            resKey = resKey.substring(1);
        }
        if (!resKey.startsWith(RESOURCE_PREFIX)) {
            return null;
        }
        if (notFoundCache.get(resKey) != null) {
            return null;
        }

        WebResourceResponse response = null;
        try {
            InputStream is = assetManager.open(resKey);
            // MIME type and encoding are left null, and the open stream is handed to the response.
            response = new WebResourceResponse(null, null, is);
        } catch (IOException e) {
            if (Config.DEBUG) {
                L.e(TAG, "loadResource assetManager.open", e);
            }
            notFoundCache.put(resKey, true);
        }
        return response;
    }

}
