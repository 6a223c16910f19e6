/*
 * Each instance takes a fresh MainActivity through setup and drains the main looper, so the root
 * window is on the fragment stack before tests look. The static helpers reach into a window's
 * views and into the JS objects that Robolectric's web view shadow records under the names the app
 * registers them with.
 */
package com.calbemex.lab;

import android.os.Looper;

import com.calbemex.hym.MainActivity;
import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.jsobjs.FrameManagerJSObj;
import com.calbemex.lab.jsobjs.GlobalJSObj;
import com.calbemex.lab.jsobjs.WebViewFrameJSObj;
import com.calbemex.lab.jsobjs.WindowManagerJSObj;
import com.calbemex.lab.widget.FragmentStackView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the main screen and plays a page by calling the JS objects its web view
 * registers.
 */
public class Pages {
    /**
     * Kept so tests can drive the activity's lifecycle beyond setup.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Pages() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs every task due now on the main looper without moving the clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock forward, running each delayed task that falls due on the way.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public FragmentStackView stack() {
        return activity.findViewById(com.calbemex.hym.R.id.fragment_stack_view);
    }

    /**
     * The top of the fragment stack, cast to Window; a fresh screen holds just the root window.
     */
    public Window top() {
        return (Window) stack().peek();
    }

    public static LABWebView webView(Window window) {
        return window.getView().findViewById(R.id.lab_web_view);
    }

    /**
     * Null when no frame has the id; a frame of another type fails the cast.
     */
    public static WebViewFrame frame(Window window, String id) {
        return (WebViewFrame) window.frameRootParent.findFrameById(id);
    }

    /**
     * Only loadUrl calls count here; template data loaded with a base URL is read through
     * getLastLoadDataWithBaseURL instead.
     */
    public static String lastUrl(LABWebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The unchecked cast means a wrong name or type only fails where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T js(LABWebView webView, String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    public LABWebView rootWebView() {
        return webView(top());
    }

    public GlobalJSObj global() {
        return js(rootWebView(), "GlobalJSObj");
    }

    public WindowManagerJSObj windows() {
        return js(rootWebView(), "WindowMgrJSObj");
    }

    public static FrameManagerJSObj frames(LABWebView webView) {
        return js(webView, "FrameMgrJSObj");
    }

    public static WebViewFrameJSObj frameJs(LABWebView webView) {
        return js(webView, "__Frame");
    }

    public static com.calbemex.lab.eventbus.EventBusJSInterface bus(LABWebView webView) {
        return js(webView, "__EventBus");
    }
}
