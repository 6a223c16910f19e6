/*
 * Checks the window manager's stack operations, hidden windows, rebuilding a window's view, the
 * back key's order of handling, and drawers driven by events. Each test starts from a fresh screen
 * whose stack holds only the window "root", and every stack change is followed by 400 ms of looper
 * time so the transition can finish before the stack is read. Window URIs given as "x.html"
 * resolve against the base URL.
 */
package com.calbemex.lab;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.jsobjs.WindowManagerJSObj;
import com.calbemex.lab.widget.FragmentStackView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The window manager, the back key and drawers.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {
    private Pages pages;
    private FragmentStackView stack;
    private WindowManagerJSObj windows;

    @Before
    public void setUp() {
        pages = new Pages();
        stack = pages.stack();
        windows = pages.windows();
    }

    private String topId() {
        return pages.top().getWindowId();
    }

    /**
     * Pushes one web view window per id, each with URI "<id>.html", waiting 400 ms after each.
     */
    private void push(String... ids) {
        for (String id : ids) {
            windows.push("WebView", id, id, id + ".html", null);
            Pages.idleFor(400);
        }
    }

    @Test
    public void pushReplaceAndPops() {
        // Four pushes on top of the root give five windows.
        push("a", "b", "c", "d");
        assertEquals(5, stack.getStackSize());
        assertEquals("http://hym.local/d.html", pages.top().getWindowUri());

        // Replace swaps the top window (d for e) and keeps the size.
        windows.replace("WebView", "e", "e", "e.html", null);
        Pages.idleFor(400);
        assertEquals("e", topId());
        assertEquals(5, stack.getStackSize());

        // Popping e leaves c on top, since e took d's place.
        windows.pop();
        Pages.idleFor(400);
        assertEquals("c", topId());
        // From root,a,b,c: popping to "b" without including it leaves b on top; popping to "a"
        // including it leaves only the root.
        windows.pop("b", false);
        Pages.idleFor(400);
        assertEquals("b", topId());
        windows.pop("a", true);
        Pages.idleFor(400);
        assertEquals("root", topId());
        // The root, covered before, is shown again once it is on top.
        assertFalse(pages.top().isHidden());

        push("a", "b", "c");
        windows.push("WebView", "a", "a", "a.html", null); // an open id pops back to it
        Pages.idleFor(400);
        // root,a,b,c becomes root,a: two windows.
        assertEquals(2, stack.getStackSize());
        push("b", "c", "d");
        // root,a,b,c,d less two windows leaves b on top.
        windows.popByCount(-2);
        Pages.idleFor(400);
        assertEquals("b", topId());
        windows.popByIndex(0, true); // the root is never included
        Pages.idleFor(400);
        assertEquals(1, stack.getStackSize());
        push("a", "b");
        windows.popAll();
        Pages.idleFor(400);
        assertEquals("root", topId());
        windows.pop(); // the root stays
        Pages.idleFor(400);
        assertEquals(1, stack.getStackSize());
        // The top-level manager has no parent, unlike one inside a windows frame.
        assertNull(windows.getParentWindowManagerJSObj());
    }

    @Test
    public void hiddenWindowShownAndHidden() {
        // The hidden window is added as a fragment tagged with its id, which is how the test finds
        // it.
        windows.openHideWindow("WebView", "side", "side", "http://hym.local/side.html", null);
        Pages.idle();
        Window side = (Window) pages.activity.getSupportFragmentManager().findFragmentByTag("side");
        assertTrue(side.isHidden());
        windows.show("side");
        Pages.idle();
        assertFalse(side.isHidden());
        // Showing the side window hides the window that was on top.
        assertTrue(pages.top().isHidden());
        windows.hide("side");
        Pages.idle();
        assertTrue(side.isHidden());
    }

    @Test
    public void recreatedWindowViewKeepsItsOneRootFrame() {
        Window root = pages.top();
        android.view.View rootFrameView = Pages.webView(root).getWebViewFrame().getView();
        // Detaching and reattaching rebuilds the window's view; the root frame's existing view
        // must be put back in it once, not added again or replaced.
        pages.activity.getSupportFragmentManager().beginTransaction().detach(root).commitNow();
        pages.activity.getSupportFragmentManager().beginTransaction().attach(root).commitNow();
        android.view.ViewGroup container = root.getView().findViewById(R.id.frame_container);
        assertEquals(1, container.getChildCount());
        assertSame(rootFrameView, container.getChildAt(0));
    }

    @Test
    public void backGoesThroughHistoryThenWindowsThenExitCheck() {
        push("a");
        LABWebView aView = Pages.webView(pages.top());
        shadowOf(aView).getWebViewClient().doUpdateVisitedHistory(aView, "http://hym.local/a.html", false);
        shadowOf(aView).setCanGoBack(true);
        // While the page's history can go back, back goes back in the web view and leaves the
        // stack alone.
        pages.activity.onBackPressed();
        assertEquals(1, shadowOf(aView).getGoBackInvocations());
        assertEquals(2, stack.getStackSize());

        shadowOf(aView).setCanGoBack(false);
        // With no history left, back pops the window.
        pages.activity.onBackPressed();
        Pages.idleFor(400);
        assertEquals(1, stack.getStackSize());

        // At the root, back shows the exit-check toast rather than finishing the activity.
        pages.activity.onBackPressed();
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(pages.activity.isFinishing());
    }

    @Test
    public void drawersOpenAndCloseThroughEvents() {
        // The last argument names the drawer's event channel: events typed "LAB.Drawer_menu" drive
        // it below.
        Pages.frames(pages.rootWebView()).installDrawer("WebView", "left.html", 0.5f, null, null, 0, "menu");
        Pages.idle();
        DrawerLayout drawer = (DrawerLayout) pages.top().getView();
        assertNotNull(Pages.frame(pages.top(), DrawerManager.LEFT_DRAWER_FRAME));

        LABEvent open = new LABEvent("openLeft");
        open.setType("LAB.Drawer_menu");
        // A native event whose payload is "openLeft" opens the left drawer.
        LABEventBus.getInstance().post(open);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // The page can post the same command as a JSON string; "closeLeft" closes the drawer.
        Pages.bus(pages.rootWebView()).post("LAB.Drawer_menu", "\"closeLeft\"");
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // Uninstalling removes the drawer frame from the window.
        Pages.frames(pages.rootWebView()).uninstall();
        Pages.idle();
        assertNull(Pages.frame(pages.top(), DrawerManager.LEFT_DRAWER_FRAME));
    }

    /**
     * Runs the drawer's slide frame by frame, as drawing would.
     */
    private static void settle(DrawerLayout drawer) {
        // Thirty 20 ms steps give the slide 600 ms of looper time.
        for (int i = 0; i < 30; i++) {
            Pages.idleFor(20);
            drawer.computeScroll();
        }
    }
}
