/*
 * Keeps one global set of app settings behind static getters, filled from the config XML resource
 * or, for debugging, from default shared preferences. Each static load call swaps in a fresh
 * ConfigParam before filling it. Any setting that a load does not supply therefore falls back to
 * the field default, not to an earlier value. The getters read whichever ConfigParam was installed
 * last, so before any load they return the built-in defaults.
 */
package com.calbemex.lab;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

/**
 * 该类维护全局配置。这些配置放在 res/xml/config.xml 资源文件中。
 */
public class Config {
    private static final String TAG = "Config";

    public static boolean DEBUG = true; // 是否输出调试信息


    /**
     * Plain settings holder; its field initializers are the defaults used whenever a source leaves
     * a key out.
     */
    public static class ConfigParam {
        public String baseUrl = "http://www.baidu.com/";
        public String rootUrl = "";
        public String rootType = "WebViewFrame";

        public boolean loadRemoteTpl = true; // 是否加载远程模板
        public boolean defaultUseTpl = false; // 是否默认使用模板
        public String remoteTplBaseUrl = "";

        public boolean useWebViewFrameRecycler = true;

        /**
         * Walks the pull parser event by event until END_DOCUMENT and hands each start tag to
         * handleStartTag. Nesting is ignored, so a matching element anywhere counts, and a later
         * duplicate overrides an earlier one. Any exception ends parsing and keeps the fields set
         * so far.
         */
        private void parse(XmlResourceParser xml) {
            try {
                int eventType = xml.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        handleStartTag(xml);
                    }
                    eventType = xml.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the "value" attribute is read, and a string key whose tag lacks it becomes null.
         * The boolean fallbacks differ: a bare loadRemoteTpl tag gives false, while a bare
         * defaultUseTpl tag gives true. useWebViewFrameRecycler is not read from XML here.
         */
        private void handleStartTag(XmlResourceParser xml) {
            String startNode = xml.getName();
            if ("baseUrl".equals(startNode)) {
                baseUrl = xml.getAttributeValue(null, "value");
            } else if ("rootUrl".equals(startNode)) {
                rootUrl = xml.getAttributeValue(null, "value");
            } else if ("loadRemoteTpl".equals(startNode)) {
                loadRemoteTpl = xml.getAttributeBooleanValue(null, "value", false);
            } else if ("defaultUseTpl".equals(startNode)) {
                defaultUseTpl = xml.getAttributeBooleanValue(null, "value", true);
            } else if ("remoteTplBaseUrl".equals(startNode)) {
                remoteTplBaseUrl = xml.getAttributeValue(null, "value");
            } else if ("rootType".equals(startNode)) {
                rootType = xml.getAttributeValue(null, "value");
            }
        }

        public void loadConfig(Context context) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when no xml resource named config exists; the error is
            // logged and all defaults stay.
            int id = res.getIdentifier("config", "xml", context.getPackageName());
            if (id == 0) {
                Log.e(TAG, "res/xml/config.xml is missing!");
            } else {
                XmlResourceParser xml = res.getXml(id);
                parse(xml);
                xml.close();
            }
        }

        /**
         * Each value comes from its preference key when stored, otherwise from defParams. With
         * null defParams it falls back to this object's own fields, which are plain defaults when
         * reached through Config.loadDebugConfig. rootType and defaultUseTpl are not changed here.
         */
        public void loadDebugConfig(Context context, ConfigParam defParams) {
            if (defParams == null) {
                defParams = this;
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            baseUrl = preferences.getString("debug_base_url", defParams.baseUrl);
            rootUrl = preferences.getString("debug_root_url", defParams.rootUrl);
            loadRemoteTpl = preferences.getBoolean("debug_load_remote_tpl", defParams.loadRemoteTpl);
            remoteTplBaseUrl = preferences.getString("debug_remote_tpl_base_url", defParams.remoteTplBaseUrl);
            useWebViewFrameRecycler = preferences.getBoolean("use_web_view_frame_recycler", defParams.useWebViewFrameRecycler);

            Toast.makeText(context,
                    "baseUrl=" + baseUrl + "\n"
                            + "rootUrl=" + rootUrl + "\n"
                            + "loadRemoteTpl=" + loadRemoteTpl + "\n"
                            + "remoteTplBaseUrl=" + remoteTplBaseUrl + "\n"
                            + "useWebViewFrameRecycler=" + useWebViewFrameRecycler,
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Swapped for a new instance by the static loaders instead of being updated in place.
     */
    private static ConfigParam configParam = new ConfigParam();

    private Config() {
    }

    public static String getBaseUrl() {
        return configParam.baseUrl;
    }

    public static String getRootUrl() {
        return configParam.rootUrl;
    }

    public static String getRootType() {
        return configParam.rootType;
    }

    public static boolean isLoadRemoteTpl() {
        return configParam.loadRemoteTpl;
    }

    public static boolean isDefaultUseTpl() {
        return configParam.defaultUseTpl;
    }

    public static String getRemoteTplBaseUrl() {
        return configParam.remoteTplBaseUrl;
    }

    public static boolean useWebViewFrameRecycler() {
        return configParam.useWebViewFrameRecycler;
    }

    public static void loadConfig(Context context) {
        configParam = new ConfigParam();
        configParam.loadConfig(context);
    }

    public static void loadDebugConfig(Context context, ConfigParam defParams) {
        // configParam is already replaced when the call runs, so passing the previously loaded
        // ConfigParam as defParams keeps its XML values for unset preference keys, while null
        // yields plain defaults.
        configParam = new ConfigParam();
        configParam.loadDebugConfig(context, defParams);
    }
}
