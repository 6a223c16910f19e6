package com.calbemex.lab.plugin;

import android.content.Intent;

import com.calbemex.lab.ActivityResultCallback;
import com.calbemex.lab.LABActivity;
import com.calbemex.lab.util.UiThreadHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native service a page calls through execPlugin. Subclasses handle their actions in one of the
 * execute methods and answer through the callback context.
 */
public abstract class LABPlugin implements ActivityResultCallback {
    protected LABActivity activity;

    public void privateInitialize(PluginEntry entry, LABActivity activity) {
        this.activity = activity;
    }

    /**
     * Parses rawArgs as a JSON array for the JSONArray form; null or empty text gives an empty
     * array.
     *
     * @return false when the action is unknown
     */
    public boolean execute(String action, String rawArgs, PluginCallbackContext callbackContext) throws JSONException {
        JSONArray args = rawArgs == null || rawArgs.isEmpty() ? new JSONArray() : new JSONArray(rawArgs);
        return execute(action, args, callbackContext);
    }

    public boolean execute(String action, JSONArray args, PluginCallbackContext callbackContext) throws JSONException {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {
    }

    public void runOnUiThread(Runnable runnable) {
        UiThreadHelper.runOnUiThread(runnable);
    }
}
