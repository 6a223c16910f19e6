/*
 * Supplies template text by name. Templates come either from app assets through a size-bounded
 * in-memory cache or, when the configuration asks for remote templates, from an OkHttp GET that
 * bypasses the HTTP cache. Both paths finish through LoadTemplateCallback: the remote result is
 * posted to the main looper, while the local result is delivered synchronously on the calling
 * thread. Template names come from the LAB_TPL query parameter of a page URL and are parsed into
 * TemplateInfo. init must be called on the singleton before any local load, because it sets the
 * asset manager.
 */
package com.calbemex.lab.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.calbemex.lab.Config;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

public class TemplatesManager {
    private static final String TAG = "TemplatesManager";
    private static final String TEMPLATE_KEY = "LAB_TPL";


    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static TemplatesManager instance;
    public static TemplatesManager getInstance() {
        if (instance == null) {
            instance = new TemplatesManager();
        }
        return instance;
    }


    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    private AssetManager assetManager;
    /**
     * Entries are sized by string length in chars, so the 2 * 1024 * 1024 limit bounds the total
     * characters cached, not bytes.
     */
    private static class TemplateCache extends LruCache<String, String> {
        public TemplateCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, String value) {
            return value.length();
        }
    }
    private TemplateCache templateDataCache = new TemplateCache(1024 * 1024 * 2);

    public void init(Context context) {
        assetManager = context.getAssets();
    }

    /**
     * A plain substring test on the whole URL, so the key counts anywhere, even inside a path or
     * another parameter's value; parseTemplateInfo then reads the actual query parameter.
     */
    public static boolean haveTemplateInfoParam(String url) {
        return url != null && url.contains(TEMPLATE_KEY);
    }


    /**
     * Any parse failure yields a TemplateInfo with useTemplate false instead of throwing. A URL
     * without the parameter gives the same result, because the query value is null.
     */
    public static TemplateInfo parseTemplateInfo(String url) {
        TemplateInfo info;
        try {
            String tplParam = Uri.parse(url).getQueryParameter(TEMPLATE_KEY);
            info = new TemplateInfo(tplParam);
        } catch (Exception e) {
            Log.e(TAG, "parseTemplateInfo url=" + url, e);
            info = new TemplateInfo(null);
        }
        return info;
    }

    /**
     * The name is not consulted; the local-or-remote choice is global.
     */
    public static boolean isLocal(String templateName) {
        return !Config.isLoadRemoteTpl();
    }

    public static String getRemoteTplUrl(String templateName) {
        return Config.getRemoteTplBaseUrl() + templateName + "?LAB_DEV=android";
    }

    private static String generateTemplateCacheKey(String templateName) {
        return templateName;
    }

    /**
     * Only successful reads are cached, so a missing asset is read again on each call.
     */
    public String loadLocalTemplate(String templateName) {

        if (templateName == null) {
            return null;
        }

        String cacheKey = generateTemplateCacheKey(templateName);
        String data = templateDataCache.get(cacheKey);
        if (data == null) {
            data = readLocalTemplate(templateName);
            if (data != null) {
                templateDataCache.put(cacheKey, data);
            }
        }
        return data;
    }

    /**
     * Reads the whole asset as UTF-8. The stream is closed in finally on both paths, and null is
     * returned after an IOException.
     */
    private String readLocalTemplate(String templateName) {

        InputStream is = null;
        try {
            is = assetManager.open(templateName);
            return IOUtils.toString(is, Charsets.UTF_8);
        } catch (IOException e) {
            L.e(TAG, e, "readLocalTemplate templateName=", templateName);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return null;
    }

    public interface LoadTemplateCallback {
        void onComplete(String data);
    }

    public static class LoadTemplateCall {
        private Call call;

        public LoadTemplateCall(Call call) {
            this.call = call;
        }

        public void cancel() {
            call.cancel();
        }
    }

    /**
     * Runs asynchronously and returns a handle that can cancel the call. Any response, whatever
     * its status code, passes its body text to the callback; a network failure passes null.
     */
    public LoadTemplateCall loadRemoteTemplate(final String templateName, final LoadTemplateCallback loadTemplateCallback) {
        String remoteTplUrl = getRemoteTplUrl(templateName);
        Request request = new Request
                .Builder()
                .url(remoteTplUrl)
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        Call call = OKHttpProvider.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                L.i(TAG, "onFailure() called with request = [", request, "], e = [", e, "]");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadTemplateCallback.onComplete(null);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read on OkHttp's thread before posting, so the main-thread callback
                // receives a finished string.
                final String data = response.body().string();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadTemplateCallback.onComplete(data);
                    }
                });
            }
        });
        return new LoadTemplateCall(call);
    }

    /**
     * A local load returns null instead of a handle, so callers must allow a null
     * LoadTemplateCall.
     */
    public LoadTemplateCall loadTemplate(String templateName, LoadTemplateCallback loadTemplateCallback) {
        L.i(TAG, "loadTemplate() called with templateName = [", templateName, "]");
        if (isLocal(templateName)) {
            loadTemplateCallback.onComplete(loadLocalTemplate(templateName));
            return null;
        } else {
            return loadRemoteTemplate(templateName, loadTemplateCallback);
        }

    }

    /**
     * An empty or null name means no template. One leading slash is stripped, so "/a/b.html"
     * becomes "a/b.html" to match asset names.
     */
    public static class TemplateInfo {
        public final boolean useTemplate;
        public final String templateName;

        public TemplateInfo(String templateName) {
            if (TextUtils.isEmpty(templateName)) {
                useTemplate = false;
                this.templateName = null;
            } else {
                useTemplate = true;
                if (templateName.startsWith("/")) {
                    this.templateName = templateName.substring(1, templateName.length());
                } else {
                    this.templateName = templateName;
                }
            }
        }
    }


}
