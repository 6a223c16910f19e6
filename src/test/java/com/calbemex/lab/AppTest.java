/*
 * Checks app-wide behaviour under Robolectric: the config values in place after start, the
 * uncaught-error handler chain, the splash screen's lifecycle, remote template loading against a
 * mock server, the root web view's request handling, and the debug config screen. Most tests build
 * a fresh activity through Pages or Robolectric and then inspect it through shadows. The
 * remote-template and debug-config tests first write preferences with commit(), because Config
 * only reads them when loadDebugConfig runs or when the debug screen saves.
 */
package com.calbemex.lab;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.calbemex.hym.StartingActivity;
import com.calbemex.lab.debug.DebugConfigActivity;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.frame.ViewPagerFrame;
import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.util.OKHttpProvider;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App init, the main screen, templates, page requests and the debug config screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationInitializesFromConfig() {
        // These pin the defaults present when no debug preferences are set: the base URL, a web
        // view as the root frame type, and remote templates off.
        assertEquals("http://hym.local/", Config.getBaseUrl());
        assertEquals("WebViewFrame", Config.getRootType());
        assertTrue(!Config.isLoadRemoteTpl());
        assertNotNull(LABEventBus.getInstance());
        assertNotNull(OKHttpProvider.getInstance());
        // FrameHelper builds a native frame from its type name; the pager gets "[]" as an empty
        // page list, and an unknown type name yields null rather than throwing.
        assertTrue(FrameHelper.createNativeFrame("ViewPagerFrame", "p", "p", null, null, "[]") instanceof ViewPagerFrame);
        assertNull(FrameHelper.createNativeFrame("NoSuchFrame", "p", "p", null, null, null));
    }

    @Test
    public void uncaughtErrorIsHandedOnAfterLogging() {
        // A one-slot array lets the lambda record the throwable, since a local captured by a
        // lambda must be effectively final.
        final Throwable[] handedOn = new Throwable[1];
        // This handler is installed before onCreate runs, so the assertion below holds only if the
        // handler onCreate leaves as default passes the same throwable on to this one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        RuntimeEnvironment.getApplication().onCreate();
        Throwable error = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertSame(error, handedOn[0]);
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        // setup() takes the splash through create, start and resume before it is torn down.
        ActivityController<StartingActivity> launcher = Robolectric.buildActivity(StartingActivity.class).setup();
        launcher.pause().stop().destroy();
        // Two seconds of looper time let any delayed launch posted during setup fire; after
        // destroy it must start nothing.
        Pages.idleFor(2000);
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void remoteTemplateFailureShowsErrorAndRefreshReloads() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first response drops the connection at once, so the first template fetch fails; the
        // second serves the body that the refresh must load.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("<p>second</p>"));
        server.start();
        // Remote templates are switched on, the root URL names its template through LAB_TPL, and
        // the template base points at the server's /tpl/ path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("debug_load_remote_tpl", true)
                .putString("debug_root_url", "home.html?LAB_TPL=home.html")
                .putString("debug_remote_tpl_base_url", server.url("/tpl/").toString()).commit();
        Config.loadDebugConfig(RuntimeEnvironment.getApplication(), null);

        Pages pages = new Pages();
        WebViewFrame root = pages.rootWebView().getWebViewFrame();
        ViewGroup rootView = (ViewGroup) root.getView();
        // The fetch finishes off the main thread, so this polls up to 200 times (about 2 s),
        // sleeping and draining the looper, until the refresh button has been added.
        for (int i = 0; i < 200 && rootView.findViewById(R.id.refresh_btn) == null; i++) {
            Thread.sleep(10);
            Pages.idle();
        }
        assertEquals("加载模板失败", ShadowToast.getTextOfLatestToast());
        // Child 1 of the root frame's view is the error view that holds the refresh button.
        View error = rootView.getChildAt(1);
        assertEquals(View.VISIBLE, error.getVisibility());

        error.findViewById(R.id.refresh_btn).performClick();
        for (int i = 0; i < 200 && shadowOf(pages.rootWebView()).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(10);
            Pages.idle();
        }
        assertEquals("<p>second</p>", shadowOf(pages.rootWebView()).getLastLoadDataWithBaseURL().data);
        // The first recorded request shows how the path is built: template name home.html under
        // /tpl/, with LAB_DEV=android as its query.
        assertEquals("/tpl/home.html?LAB_DEV=android", server.takeRequest().getPath());
        server.shutdown();
    }

    @Test
    public void pageRequestsAndEmptyTemplateName() throws Exception {
        Pages pages = new Pages();
        LABWebView webView = pages.rootWebView();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // A resource under the base URL's Public/ path is answered by the app (non-null), while
        // the page's HTML returns null and is left to the web view.
        assertNotNull(client.shouldInterceptRequest(webView, "http://hym.local/Public/app.css"));
        assertNull(client.shouldInterceptRequest(webView, "http://hym.local/index.html"));

        // A tel: link is taken over (true) and handed to another activity with the same data URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(pages.activity).getNextStartedActivity();
        assertEquals("tel:10086", dial.getDataString());

        // a frame whose template name is empty loads its uri as it is
        Pages.frames(webView).open("WebView", "plain", "plain", "http://hym.local/plain.html?LAB_TPL=",
                0, 0, 100, 100, 0, 0, null, null, false);
        // Pages.frame finds the new frame by the id it was opened with.
        LABWebView plain = Pages.frame(pages.top(), "plain").getWebView();
        assertEquals("http://hym.local/plain.html?LAB_TPL=", Pages.lastUrl(plain));
    }

    @Test
    public void debugConfigSavesAndFills() {
        // Opening the screen fills the preferences from the current Config, so the base URL
        // preference holds the default.
        Activity activity = Robolectric.buildActivity(DebugConfigActivity.class).setup().get();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("http://hym.local/", prefs.getString("debug_base_url", null));

        prefs.edit().putString("debug_base_url", "http://127.0.0.1:8080/").commit();
        // Save-and-exit pushes the edited preferences into Config and finishes the screen.
        shadowOf(activity).clickMenuItem(R.id.save_and_exit);
        assertEquals("http://127.0.0.1:8080/", Config.getBaseUrl());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(DebugConfigActivity.class).setup().get();
        // The beta preset turns remote templates on; the default preset below restores the base
        // URL and turns them off again.
        shadowOf(activity).clickMenuItem(R.id.beta_config);
        assertTrue(prefs.getBoolean("debug_load_remote_tpl", false));
        shadowOf(activity).clickMenuItem(R.id.default_config);
        assertEquals("http://hym.local/", prefs.getString("debug_base_url", null));
        assertTrue(!prefs.getBoolean("debug_load_remote_tpl", true));
    }
}
