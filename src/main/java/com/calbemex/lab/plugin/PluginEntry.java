package com.calbemex.lab.plugin;

/**
 * A service name and the plugin that serves it; onLoad creates the plugin when the manager starts.
 */
public class PluginEntry {
    public final String service;
    public final Class<? extends LABPlugin> pluginClass;
    public final LABPlugin plugin;
    public final boolean onLoad;

    public PluginEntry(String service, Class<? extends LABPlugin> pluginClass, boolean onLoad) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.plugin = null;
        this.onLoad = onLoad;
    }
}
