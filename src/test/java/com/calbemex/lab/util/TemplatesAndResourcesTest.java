/*
 * Covers the FileUtils name and size helpers, TemplatesManager loading templates from assets or
 * from a remote debug server, and LABResourceManager answering Public URLs from assets. For every
 * test, setUp loads Config, then initialises OKHttpProvider, TemplatesManager and
 * LABResourceManager with the Robolectric application, in that order. load turns
 * TemplatesManager's callback into a blocking call by polling the main looper. The remote test
 * turns on remote templates through default shared preferences and Config.loadDebugConfig, then
 * checks the request MockWebServer recorded.
 */
package com.calbemex.lab.util;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.calbemex.lab.Config;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplatesAndResourcesTest {
    private Application app;
    private MockWebServer server;

    @Test
    public void fileNamesAndSizes() {
        assertEquals("photo", FileUtils.getFileNameWithoutExtension("photo.jpg"));
        // 512 bytes is 512 / 1024 = 0.5, written with one decimal and the KB unit.
        assertEquals("0.5 KB", FileUtils.getReadableFileSize(512));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Config.loadConfig(app);
        OKHttpProvider.init(Executors.newCachedThreadPool());
        TemplatesManager.getInstance().init(app);
        LABResourceManager.init(app);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    private String load(String name) {
        // "unset" marks that the callback has not fired yet, so a null result for a missing
        // template can be told apart from no answer at all.
        final AtomicReference<String> result = new AtomicReference<>("unset");
        TemplatesManager.getInstance().loadTemplate(name, new TemplatesManager.LoadTemplateCallback() {
            @Override
            public void onComplete(String data) {
                result.set(data);
            }
        });
        // Polls at most 500 times, each round advancing the main looper 10 ms and sleeping 10 ms
        // for background threads. That is roughly 5 s before it returns whatever is held, possibly
        // still "unset".
        for (int i = 0; i < 500 && "unset".equals(result.get()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        return result.get();
    }

    @Test
    public void localTemplateFromAssetsAndMissingIsNull() {
        // The configured root URL is parsed for a template reference; useTemplate true means it
        // names one that can be loaded.
        TemplatesManager.TemplateInfo info = TemplatesManager.parseTemplateInfo(Config.getRootUrl());
        assertTrue(info.useTemplate);
        assertTrue(load(info.templateName).contains("<html>"));
        // A template absent from assets reaches the callback as null rather than leaving the
        // marker in place.
        assertNull(load("no_such.html"));
        // An empty value after LAB_TPL= does not count as a template.
        assertTrue(!TemplatesManager.parseTemplateInfo("a.html?LAB_TPL=").useTemplate);
    }

    @Test
    public void remoteTemplateFromServer() throws Exception {
        server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<p>remote</p>"));
        server.start();
        // commit() is synchronous, so both keys are stored before Config.loadDebugConfig runs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("debug_load_remote_tpl", true)
                .putString("debug_remote_tpl_base_url", server.url("/tpl/").toString()).commit();
        Config.loadDebugConfig(app, null);

        assertEquals("<p>remote</p>", load("home.html"));
        RecordedRequest request = server.takeRequest();
        // The template name is appended to the base URL, with LAB_DEV=android added as the query.
        assertEquals("/tpl/home.html?LAB_DEV=android", request.getPath());
    }

    @Test
    public void publicUrlsAnsweredFromAssets() throws Exception {
        // A path under /Public/ is answered from the bundled asset, checked here for a CSS
        // property. Other paths and missing assets both give null.
        WebResourceResponse response = LABResourceManager.loadResource("http://hym.local/Public/app.css");
        assertNotNull(response);
        assertTrue(IOUtils.toString(response.getData(), "UTF-8").contains("font-family"));
        assertNull(LABResourceManager.loadResource("http://hym.local/Other/app.css"));
        assertNull(LABResourceManager.loadResource("http://hym.local/Public/missing.css"));
    }
}
