/*
 * Drives the app's launch under Robolectric with native graphics. It advances the main looper past
 * the splash delay and follows the launcher's intent into MainActivity. It then checks that the
 * root window's web view loaded the expected page and writes a screenshot of the decor view to a
 * PNG file.
 */
package com.calbemex.hym;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Window;
import com.calbemex.lab.frame.WebViewFrame;
import com.calbemex.lab.widget.FragmentStackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in Robolectric as Android would. The launcher shows its splash
 * for 1.6 s and opens the main screen; the screen reached is printed and drawn to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launchReachesMainScreen() throws Exception {
        ActivityController<StartingActivity> launcher = Robolectric.buildActivity(StartingActivity.class).setup();
        // 1500 ms is under the 1.6 s splash, so nothing may have started yet; the next 200 ms
        // brings the clock to 1700 ms, past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(null, shadowOf(launcher.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The launcher is expected to finish itself once it has started the main screen.
        assertTrue(launcher.get().isFinishing());

        // The main activity is built from the very intent the launcher started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentStackView stack = main.findViewById(R.id.fragment_stack_view);
        // Right after launch, the stack's top fragment is the root window holding the web view.
        Window root = (Window) stack.peek();
        LABWebView webView = root.getView().findViewById(R.id.lab_web_view);
        WebViewFrame rootFrame = webView.getWebViewFrame();
        // The page is loaded with loadDataWithBaseURL, so the shadow's last such call gives both
        // the base URL and the HTML.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();

        System.out.println("activity: " + main.getClass().getName());
        System.out.println("windows: " + stack.getStackSize() + ", top: " + root.getWindowId() + " " + root.getWindowUri());
        System.out.println("root frame: " + rootFrame.getId() + " (" + rootFrame.getTypeName() + ") loads " + page.baseUrl);
        assertEquals("http://hym.local/index.html?LAB_TPL=index.html", page.baseUrl);
        assertTrue(page.data.contains("<h1>hym</h1>"));

        View screen = main.getWindow().getDecorView();
        // The decor view is drawn into an ARGB_8888 bitmap of its laid-out size, which NATIVE
        // graphics mode renders.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
