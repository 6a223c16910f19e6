/*
 * Keeps a registry of PluginEntry records keyed by service name, plus a second map of live
 * LABPlugin instances that getPlugin fills lazily. Entries that carry a ready plugin are
 * initialized as soon as they are registered. Entries flagged onLoad are created by init, or at
 * once when added after init. exec resolves the service, builds a PluginCallbackContext for the
 * callback id, runs the plugin's execute, and turns failures into error results for the WebView.
 * onDestroy reaches only the plugins created so far.
 */
package com.calbemex.lab.plugin;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.calbemex.lab.LABActivity;
import com.calbemex.lab.util.L;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class PluginManager {

    /**
     * Milliseconds; any execute call that runs longer logs a warning naming the service and
     * action.
     */
    private static final int SLOW_EXEC_WARNING_THRESHOLD = 16;
    private static final boolean DEBUG = true;

    private static String TAG = "PluginManager";
    private LABActivity activity;
    /**
     * Insertion-ordered, so init and onDestroy visit entries in registration order. A later entry
     * for the same service replaces the earlier one here, but pluginMap keeps any instance already
     * created unless the new entry carries its own plugin.
     */
    private final LinkedHashMap<String, PluginEntry> entryMap = new LinkedHashMap<String, PluginEntry>();
    private final LinkedHashMap<String, LABPlugin> pluginMap = new LinkedHashMap<String, LABPlugin>();
    private boolean isInitialized;

    public PluginManager(LABActivity activity, Collection<PluginEntry> pluginEntries) {
        this.activity = activity;
        setPluginEntries(pluginEntries);
    }

    private void setPluginEntries(Collection<PluginEntry> pluginEntries) {

        if (pluginEntries != null) {
            for (PluginEntry entry : pluginEntries) {
                addService(entry);
            }
        }
    }

    /**
     * Before init, onLoad entries without an instance are only recorded, and init creates them
     * later. After init they are created immediately so late additions are not skipped.
     */
    public void addService(PluginEntry entry) {
        entryMap.put(entry.service, entry);
        if (entry.plugin != null) {
            entry.plugin.privateInitialize(entry, activity);
            pluginMap.put(entry.service, entry.plugin);
        } else if (isInitialized && entry.onLoad) {
            getPlugin(entry.service);
        }
    }

    /**
     * The flag makes this run once; repeated calls do nothing.
     */
    public void init() {
        if (!isInitialized) {
            isInitialized = true;

            for (PluginEntry entry : entryMap.values()) {
                if (entry.onLoad) {
                    getPlugin(entry.service);
                }
            }
        }
    }

    public void onDestroy() {
        for (LABPlugin plugin : pluginMap.values()) {
            if (plugin != null) {
                plugin.onDestroy();
            }
        }
    }

    /**
     * An unknown service is answered directly by callback id with CLASS_NOT_FOUND_EXCEPTION,
     * without creating a context. Exceptions from the plugin never leave exec.
     */
    public void exec(WebView webView, final String service, final String action, final String callbackId, final String argsJson) {
        LABPlugin plugin = getPlugin(service);
        if (plugin == null) {
            L.w(TAG, "exec() call to unknown plugin: ", service);
            PluginCallbackContext.sendPluginResult(webView, callbackId, new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        PluginCallbackContext callbackContext = new PluginCallbackContext(callbackId, webView);
        try {
            // Measured with elapsedRealtime; for example, 40 ms between start and return exceeds
            // the 16 ms threshold and logs the warning.
            long pluginStartTime = SystemClock.elapsedRealtime();
            boolean wasValidAction = plugin.execute(action, argsJson, callbackContext);
            long duration = SystemClock.elapsedRealtime() - pluginStartTime;

            if (duration > SLOW_EXEC_WARNING_THRESHOLD) {
                Log.w(TAG, "THREAD WARNING: exec() call to " + service + "." + action + " blocked the main thread for " + duration + "ms.");
            }

            // A false return means the plugin did not handle the action. INVALID_ACTION goes
            // through the same context, so it is dropped if the plugin already finished the
            // callback.
            if (!wasValidAction) {
                callbackContext.sendResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception from plugin", e);
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Lookup order is: live instance, then the entry's ready plugin, then a new instance of
     * pluginClass. Only a non-null result is initialized and cached, so a class that fails to
     * instantiate is tried again on every call.
     */
    public LABPlugin getPlugin(String service) {
        LABPlugin ret = pluginMap.get(service);
        if (ret == null) {
            PluginEntry pe = entryMap.get(service);
            if (pe == null) {
                return null;
            }
            if (pe.plugin != null) {
                ret = pe.plugin;
            } else {
                ret = instantiatePlugin(pe.pluginClass);
            }
            if (ret != null) {
                ret.privateInitialize(pe, activity);
                pluginMap.put(service, ret);
            }
        }
        return ret;
    }

    /**
     * Uses the no-argument constructor through Class.newInstance; any failure is logged and
     * becomes null.
     */
    private LABPlugin instantiatePlugin(Class<? extends LABPlugin> cz) {
        LABPlugin ret = null;
        try {
            ret = cz.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "instantiatePlugin Error instantiate plugin", e);
        }
        return ret;
    }
}
