/*
 * Builds "javascript:" URLs in one shared StringBuilder and loads them into a LABWebView. Here it
 * is used to hand a native event-bus event to page script.
 */
package com.calbemex.lab;

import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.util.UiThreadHelper;

/**
 * js拼写器
 */
public class JavaScriptHelper {
    private static final String TAG = "JavaScriptHelper";
    public static String JAVASCRIPT = "javascript:";
    private static StringBuilder jsBuilder = new StringBuilder(128);

    static {
        JavaScriptHelper.jsBuilder.append(JAVASCRIPT);
    }

    // 共享的StringBuilder只能在主线程使用,调试模式下做检测
    public static StringBuilder getJsBuilder() {
        if (Config.DEBUG) {
            if (!UiThreadHelper.isUiThread()) {
                throw new IllegalStateException("必须在主线程调用!");
            }
        }
        // Truncating to the prefix length drops the previous script but keeps the "javascript:"
        // added once in the static block. Any builder returned earlier is overwritten by the next
        // call.
        JavaScriptHelper.jsBuilder.setLength(JAVASCRIPT.length());
        return JavaScriptHelper.jsBuilder;
    }

    public static void eventBusEventToWebView(LABWebView webView, LABEvent event) {
        StringBuilder jsBuilder = getJsBuilder();
        jsBuilder.append("$.lab.eventBus.eventFromNative('")
                .append(event.getType())
                .append("',")
                .append(event.getEncodedStr())
                .append(");");
        // The URL loaded is "javascript:$.lab.eventBus.eventFromNative('<type>',<encoded>);". The
        // encoded payload goes in as raw script text.
        webView.loadUrl(jsBuilder.toString());
    }
}
