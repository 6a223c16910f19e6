/*
 * Plays page script against the frame manager and the page's own frame object, through the JS
 * objects Pages takes from the root web view, then checks the resulting views. Child web frames
 * sit inside the root web view at dp positions; the root frame has a counted loading wheel and
 * pull-to-refresh that reports to the page through javascript: URLs; view-pager frames are built
 * from and refreshed with JSON page lists; a windows frame hosts its own window stack inside the
 * page; closed web frames are reused by the next open. setUp builds a fresh main screen before
 * each test, and open drains the looper after each call.
 */
package com.calbemex.lab;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calbemex.lab.frame.ViewPagerFrame;
import com.calbemex.lab.frame.ViewPagerItemFragment;
import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.jsobjs.FrameManagerJSObj;
import com.calbemex.lab.jsobjs.ViewPagerFrameJSObj;
import com.calbemex.lab.jsobjs.WebViewFrameJSObj;
import com.calbemex.lab.jsobjs.WindowManagerJSObj;
import com.calbemex.lab.jsobjs.WindowsFrameJSObj;
import com.calbemex.lab.widget.CachePageItemView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The frame manager, the page's own frame, native frames and web view frame recycling.
 */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
    /**
     * Fresh main screen for each test; its top window is the root page.
     */
    private Pages pages;
    /**
     * The root page's web view, which registers the JS objects the tests call.
     */
    private LABWebView rootView;
    /**
     * The root web view's frame manager, the entry point for opening and controlling frames.
     */
    private FrameManagerJSObj frames;

    @Before
    public void setUp() {
        pages = new Pages();
        rootView = pages.rootWebView();
        frames = Pages.frames(rootView);
    }

    /**
     * Opens a frame at x 10, y 20, width 100, height 50 in dp and drains the looper so posted view
     * work is done before checks; returns the frame's JS object, or null when the open is refused.
     */
    private Object open(String type, String id, String name, String uri, String extInfo, boolean hidden) {
        Object js = frames.open(type, id, name, uri, 10, 20, 100, 50, 0, 0, null, extInfo, hidden);
        Pages.idle();
        return js;
    }

    @Test
    public void childFramesOpenCloseResizeShowHide() {
        assertTrue(open("WebView", "child", "child", "http://hym.local/child.html", null, true) instanceof WebViewFrameJSObj);
        WebViewFrame child = Pages.frame(pages.top(), "child");
        View view = child.getView();
        // A child web frame's view is added straight into the root web view and placed through
        // LABWebView.LayoutParams, with y converted from 20 dp to pixels.
        assertSame(rootView, view.getParent());
        assertEquals(FramePositionParams.dp2px(20), ((LABWebView.LayoutParams) view.getLayoutParams()).y);
        // Opened hidden, the view is INVISIBLE; hide() later makes it GONE instead.
        assertEquals(View.INVISIBLE, view.getVisibility());
        // The id "root" is already held by the page's own frame, so this open is refused and
        // returns null.
        assertNull(open("WebView", "root", "root", "x.html", null, false));

        frames.show("child");
        assertEquals(View.VISIBLE, view.getVisibility());
        frames.hide("child");
        assertEquals(View.GONE, view.getVisibility());
        frames.resize("child", 0, 0, 200, 80);
        assertEquals(FramePositionParams.dp2px(200), view.getLayoutParams().width);

        frames.evaluateFrameScript("child", "go()");
        assertEquals("go()", shadowOf(child.getWebView()).getLastEvaluatedJavascript());
        // With the child focused and its history able to go back, the back key goes back inside
        // the child's web view.
        frames.setFocusFrame("child");
        shadowOf(child.getWebView()).getWebViewClient().doUpdateVisitedHistory(child.getWebView(), "http://hym.local/child.html", false);
        shadowOf(child.getWebView()).setCanGoBack(true);
        pages.activity.onBackPressed();
        assertEquals(1, shadowOf(child.getWebView()).getGoBackInvocations());

        // Closing the child removes it from the frame tree and detaches its view from the root web
        // view.
        frames.close("root");
        frames.close("child");
        assertNull(Pages.frame(pages.top(), "child"));
        assertNull(view.getParent());
    }

    @Test
    public void pageFrameLoadingAndPullToRefresh() {
        WebViewFrame root = rootView.getWebViewFrame();
        WebViewFrameJSObj frame = Pages.frameJs(rootView);
        assertEquals("root", frame.getFrameId());
        View wheel = ((android.view.ViewGroup) root.getView()).getChildAt(1);
        // Show and hide calls are counted: after two shows, one hide leaves the wheel visible and
        // the second hides it.
        frame.showLoading();
        frame.showLoading();
        frame.hideLoading();
        assertEquals(View.VISIBLE, wheel.getVisibility());
        frame.hideLoading();
        assertEquals(View.GONE, wheel.getVisibility());
        frame.showLoading();
        // A wheel that is shown and never hidden is taken down by a timeout that 30 s of looper
        // time passes.
        Pages.idleFor(30 * 1000);
        assertEquals(View.GONE, wheel.getVisibility());
        shadowOf(rootView).getWebViewClient().onPageStarted(rootView, "http://hym.local/page.html", null); // wheel due in 25 ms
        // Reloading within the 25 ms before the wheel appears means it is still gone at 30 ms.
        frame.reload();
        Pages.idleFor(30);
        assertEquals(View.GONE, wheel.getVisibility());

        // The last argument is the pull distance in dp that must be reached before a refresh
        // starts, as the offset check below shows.
        frame.installPtr(1, 1, 60);
        assertTrue(frame.isPtrInstalled());
        Pages.idleFor(100); // the header is measured: the asked distance holds
        assertEquals(FramePositionParams.dp2px(60), ((in.srain.cube.views.ptr.PtrFrameLayout) root.getView().findViewById(R.id.ptr_frame_layout)).getOffsetToRefresh());
        frame.ptrAutoRefresh("top");
        // A refresh is reported to the page by loading a javascript: URL that triggers 'ptr' with
        // the side that refreshed.
        assertEquals("javascript:$.lab.labWindow.trigger('ptr', 'top');", Pages.lastUrl(rootView));
        frame.ptrRefreshComplete("top");
        // Once the top refresh is complete, scrolling to y 40 sets off the bottom refresh.
        rootView.scrollTo(0, 40);
        assertEquals("javascript:$.lab.labWindow.trigger('ptr', 'bottom');", Pages.lastUrl(rootView));
        rootView.loadUrl("about:mark");
        rootView.scrollTo(0, 80); // already refreshing: not told again
        assertEquals("about:mark", Pages.lastUrl(rootView));
        // After the bottom refresh completes, an automatic bottom refresh reports to the page
        // again.
        frame.ptrRefreshComplete("bottom");
        frame.ptrAutoRefresh("bottom");
        assertEquals("javascript:$.lab.labWindow.trigger('ptr', 'bottom');", Pages.lastUrl(rootView));

        frame.reload();
        // Reload renders the template as data, with the page URI plus its LAB_TPL query as the
        // base URL.
        assertEquals("http://hym.local/index.html?LAB_TPL=index.html", shadowOf(rootView).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void viewPagerFramePagesAndData() throws Exception {
        // Two web view pages with no ids, given as the pager's ext info.
        String pagesJson = "[{\"typeName\":\"WebView\",\"uri\":\"http://hym.local/a.html\"},{\"typeName\":\"WebView\",\"uri\":\"http://hym.local/b.html\"}]";
        ViewPagerFrameJSObj pager = (ViewPagerFrameJSObj) open("ViewPagerFrame", "pager", "pager", null, pagesJson, false);
        ViewPagerFrame frame = (ViewPagerFrame) pages.top().frameRootParent.findFrameById("pager");
        ViewPager viewPager = (ViewPager) frame.getView();
        assertEquals(2, viewPager.getAdapter().getCount());
        // Pages with no id get one made from the pager's id, as pager_page1 shows.
        assertNotNull(frame.findFrameById("pager_page1"));
        pager.setCurrentItem(1);
        assertEquals(1, viewPager.getCurrentItem());

        // changeData takes an object whose "data" array replaces the page list; here the two pages
        // plus a third with id "third".
        pager.changeData(new JSONObject().put("data", new org.json.JSONArray(pagesJson).put(new JSONObject().put("typeName", "WebView").put("id", "third"))).toString());
        Pages.idle();
        assertEquals(3, viewPager.getAdapter().getCount());
        assertNotNull(frame.findFrameById("third"));
        // Text that is not JSON leaves the page list as it was.
        pager.changeData("not json");
        assertEquals(3, viewPager.getAdapter().getCount());
        // Reloading the data puts the pager back on page 0.
        pager.reloadData();
        Pages.idle();
        assertEquals(0, viewPager.getCurrentItem());

        // The name "static" selects a StaticViewPager in place of the swiping pager.
        ViewPagerFrameJSObj fixed = (ViewPagerFrameJSObj) open("ViewPagerFrame", "still", "static", null, pagesJson, false);
        assertTrue(pages.top().frameRootParent.findFrameById("still").getView() instanceof com.calbemex.lab.widget.StaticViewPager);
        assertNotNull(fixed);
        com.calbemex.lab.widget.StaticViewPager still = (com.calbemex.lab.widget.StaticViewPager) pages.top().frameRootParent.findFrameById("still").getView();
        still.setCurrentItem(1, false);
        // A page chosen without animation is shown at full alpha.
        assertEquals(1f, still.getChildAt(1).getAlpha(), 0);
        ((ViewPagerFrameJSObj) open("ViewPagerFrame", "none", "static", null, "[]", false)).setCurrentItem(1); // no pages: nothing to select

        // A page fragment built directly from the first entry of the list shows its frame's view
        // inside a CachePageItemView.
        ViewPagerItemFragment item = ViewPagerItemFragment.newInstance(pages.top(), frame,
                FrameEntry.from(new org.json.JSONArray(pagesJson)).get(0), null);
        pages.activity.getSupportFragmentManager().beginTransaction().add(item, "item").commitNow();
        assertTrue(item.getView() instanceof CachePageItemView);
        assertSame(item.getFrame().getView().getParent(), item.getView());
    }

    @Test
    public void windowsFrameHostsNestedWindows() {
        // A windows frame's JS object carries its own window manager, whose parent is the page's
        // window manager.
        WindowsFrameJSObj wins = (WindowsFrameJSObj) open("WindowsFrame", "wins", "wins", "http://hym.local/inner.html", null, false);
        WindowManagerJSObj inner = wins.getWindowManagerJSObj();
        assertNotNull(inner.getParentWindowManagerJSObj());
        // the nested windows sit in the frame's own view, inside the page
        com.calbemex.lab.widget.FragmentStackView nested = (com.calbemex.lab.widget.FragmentStackView) pages.top().frameRootParent.findFrameById("wins").getView();
        assertSame(rootView, nested.getParent());
        assertEquals(1, nested.getStackSize());
        assertSame(nested, ((Window) nested.peek()).getView().getParent());
        // Pushing into the nested manager grows only the nested stack; "in2.html" is resolved
        // against the base URL, and 400 ms lets the push finish.
        inner.push("WebView", "in2", "in2", "in2.html", null);
        Pages.idleFor(400);
        assertEquals(2, nested.getStackSize());
        assertEquals("http://hym.local/in2.html", ((Window) nested.peek()).getWindowUri());
    }

    @Test
    public void closedWebFramesAreRecycled() {
        // Opened hidden, so the reuse below must also make it visible again.
        open("WebView", "c1", "c1", "http://hym.local/c1.html", null, true);
        WebViewFrame c1 = Pages.frame(pages.top(), "c1");
        LABWebView webView = c1.getWebView();
        // Closing a web frame blanks its web view with about:blank.
        frames.close("c1");
        assertEquals("about:blank", Pages.lastUrl(webView));
        // Reports about:blank as visited, as the blank page would once loaded; the next open then
        // reuses this frame.
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, "about:blank", false);
        open("WebView", "c2", "c2", "http://hym.local/c2.html", null, false);
        // The next web frame opened is the same frame object under the new id c2, still bound to
        // the same web view.
        assertSame(c1, Pages.frame(pages.top(), "c2"));
        assertSame(c1, webView.getWebViewFrame());
        assertEquals(View.VISIBLE, c1.getView().getVisibility()); // hidden before, opened visible now
    }
}
