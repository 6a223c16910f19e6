/*
 * Checks what the page's global object offers (client info, toasts, a counted loading popup,
 * plugin calls, restarting the window stack) and how the event bus routes events between the web
 * views of two frames and from native code. Each bus delivers an event by loading a javascript:
 * URL that calls eventFromNative with the type and payload, so the tests read deliveries from each
 * web view's last loaded URL. The about:mark loads act as markers: if the marker is still the last
 * URL, nothing was delivered.
 */
package com.calbemex.lab;

import android.widget.PopupWindow;

import com.calbemex.lab.eventbus.EventBusJSInterface;
import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.jsobjs.GlobalJSObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The page's global object and the page's event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalAndEventBusTest {
    private Pages pages;
    private GlobalJSObj global;

    @Before
    public void setUp() {
        pages = new Pages();
        global = pages.global();
    }

    @Test
    public void globalObjectServesThePage() {
        assertEquals("android", global.clientType());
        assertEquals("1.0", global.getVersionName());
        global.toast("hello", 0);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Loading popups are counted like the frame's wheel: two shows need two hides before the
        // popup closes.
        global.showLoading("wait");
        global.showLoading(null);
        PopupWindow loading = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        global.hideLoading();
        assertTrue(loading.isShowing());
        global.hideLoading();
        assertFalse(loading.isShowing());
        global.showLoading("forgotten");
        // A popup never hidden is closed by a timeout that 30 s of looper time passes.
        Pages.idleFor(30 * 1000);
        assertFalse(loading.isShowing());

        // An unknown plugin service answers callback cb7 at once with status 2 and a null message
        // through the callback manager.
        global.execPlugin("no-such-service", "go", "cb7", "[]");
        assertEquals("javascript:$.lab.cbkManager.exec('cb7', {\"status\":2,\"message\":null}, false);",
                Pages.lastUrl(pages.rootWebView()));

        Window before = pages.top();
        // Restarting replaces the top window with a new one and leaves one window on the stack.
        global.restartWindowManager();
        Pages.idle();
        assertNotSame(before, pages.top());
        assertEquals(1, pages.stack().getStackSize());
    }

    @Test
    public void pagesShareTheEventBus() {
        LABWebView rootView = pages.rootWebView();
        // A second web frame gives a second web view with its own bus object.
        Pages.frames(rootView).open("WebView", "other", "other", "http://hym.local/other.html", 0, 0, 10, 10, 0, 0, null, null, false);
        Pages.idle();
        LABWebView otherView = Pages.frame(pages.top(), "other").getWebView();
        EventBusJSInterface rootBus = Pages.bus(rootView);
        EventBusJSInterface otherBus = Pages.bus(otherView);

        rootBus.subscribe("news", false);
        otherBus.subscribe("news", false);
        // A post reaches the other subscribers but not the web view that posted it.
        otherBus.post("news", "{\"n\":1}");
        assertEquals("javascript:$.lab.eventBus.eventFromNative('news',{\"n\":1});", Pages.lastUrl(rootView));
        assertFalse(String.valueOf(Pages.lastUrl(otherView)).contains("eventFromNative"));

        // An event posted from native code with type "news" and text "hi" reaches page
        // subscribers, with the text quoted as a JSON string.
        LABEvent fromNative = new LABEvent("hi");
        fromNative.setType("news");
        LABEventBus.getInstance().post(fromNative);
        assertEquals("javascript:$.lab.eventBus.eventFromNative('news',\"hi\");", Pages.lastUrl(otherView));

        // After unsubscribing, the root page gets nothing: about:mark stays its last URL.
        rootBus.unsubscribe("news");
        rootView.loadUrl("about:mark");
        otherBus.post("news", "2");
        assertEquals("about:mark", Pages.lastUrl(rootView));

        rootBus.subscribe("news", true); // sticky: the last post arrives at once
        assertEquals("javascript:$.lab.eventBus.eventFromNative('news',2);", Pages.lastUrl(rootView));
        // With the sticky event removed, a sticky subscribe delivers nothing at once.
        rootBus.removeStickyEvent("news");
        otherBus.unsubscribe("news");
        otherView.loadUrl("about:mark");
        otherBus.subscribe("news", true);
        assertEquals("about:mark", Pages.lastUrl(otherView));
        otherBus.post("news", "hello world"); // text that is no JSON arrives whole
        assertEquals("javascript:$.lab.eventBus.eventFromNative('news',\"hello world\");", Pages.lastUrl(rootView));
    }
}
