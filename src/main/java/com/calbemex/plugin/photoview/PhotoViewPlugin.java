/*
 * Plugin registered as "photoView" that opens PhotoViewActivity for a URL sent by the page.
 * execute ignores the action name, starts the activity on the UI thread and always returns true.
 */
package com.calbemex.plugin.photoview;

import com.calbemex.lab.plugin.LABPlugin;
import com.calbemex.lab.plugin.PluginCallbackContext;
import com.calbemex.lab.plugin.PluginEntry;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 预览大图插件
 */
public class PhotoViewPlugin extends LABPlugin {
    private static final String TAG = "PhotoViewPlugin";

    public static PluginEntry createPluginEntry() {
        return new PluginEntry("photoView", PhotoViewPlugin.class, false);
    }

    /**
     * 参数0:url
     */
    @Override
    public boolean execute(String action, JSONArray args, final PluginCallbackContext callbackContext) throws JSONException {
        // Throws JSONException before anything is scheduled if args[0] is not an object or has no
        // url.
        String url = args.getJSONObject(0).getString("url");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhotoViewActivity.open(activity, url);
            }
        });
        return true;
    }
}
