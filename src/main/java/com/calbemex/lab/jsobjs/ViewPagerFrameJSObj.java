/*
 * Lets a page drive one view-pager frame: select a page by index, replace its data from a JSON
 * string, or reload its data. Each call hands its work to the UI thread and returns at once.
 */
package com.calbemex.lab.jsobjs;

import android.webkit.JavascriptInterface;

import com.calbemex.lab.LABWebView;
import com.calbemex.lab.frame.ViewPagerFrame;
import com.calbemex.lab.util.UiThreadHelper;

public class ViewPagerFrameJSObj {
    private ViewPagerFrame viewPagerFrame;
    private LABWebView webView;

    public ViewPagerFrameJSObj(ViewPagerFrame viewPagerFrame, LABWebView webView) {
        this.viewPagerFrame = viewPagerFrame;
        this.webView = webView;
    }

    @JavascriptInterface
    public void setCurrentItem(final int index) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is passed as given; any range check is left to the frame.
                viewPagerFrame.setCurrentItem(index);
            }
        });
    }

    @JavascriptInterface
    public void changeData(final String jsonStr) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON string is passed unparsed, so the frame handles parsing and malformed
                // input.
                viewPagerFrame.changeData(jsonStr);
            }
        });
    }

    @JavascriptInterface
    public void reloadData() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPagerFrame.reloadData();
            }
        });
    }
}
