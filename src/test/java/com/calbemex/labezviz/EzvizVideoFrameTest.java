/*
 * Drives EzvizVideoFrame end to end. open() builds a Pages host and asks the root web view's frame
 * manager to open the frame, passing a JSON ext with token, serial and upload URL. Tests then read
 * the player's views to learn its state. waitFor alternates idling the main looper with real
 * sleeps, because camera info and uploads complete on other threads, and waitPlaying defines
 * playing purely by view state. The tests cover pause, errors for an empty serial and for no
 * network, quality switching, capture upload with a bus event, moving the player into
 * EzvizFullScreenActivity and back, and a single push-server start.
 */
package com.calbemex.labezviz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.calbemex.lab.Pages;
import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.eventbus.LABEventCallback;
import com.calbemex.library.eventbus.ThreadMode;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.videogo.androidpn.AndroidpnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page opens an EzvizVideoFrame through FrameMgrJSObj; the player answers through the
 * SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EzvizVideoFrameTest {

    /**
     * Event type the frame posts on the bus after a capture upload succeeds; the capture test
     * subscribes to it.
     */
    private static final String UPLOADED = "hym.ezviz_video.upload_image_success";
    /**
     * Kept in a field so tests can drive the host activity's lifecycle through pages.controller
     * after open().
     */
    private Pages pages;

    private Activity open(String serial, String uploadUrl) throws Exception {
        pages = new Pages();
        // ext is built by concatenation, so serial and uploadUrl must not contain quote
        // characters.
        String ext = "{\"token\":\"tk\",\"serial\":\"" + serial + "\",\"upload_url\":\"" + uploadUrl + "\"}";
        // A native frame has no JS object: open answers null.
        Pages.frames(pages.rootWebView()).open("EzvizVideoFrame", "ezviz", "ezviz", "",
                0, 0, 320, 180, 0, 0, null, ext, false);
        // The frame's views live in this activity, where the tests look them up by id.
        return pages.activity;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling plus a 10 ms sleep, about 3 s in all. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Pages.idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View v(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static int background(Activity activity, int id) {
        // Gives the drawable resource the background was created from, so a button's icon state
        // can be compared with R.drawable ids.
        return shadowOf(v(activity, id).getBackground()).getCreatedFromResId();
    }

    private static void waitPlaying(final Activity a) throws InterruptedException {
        // Loading is hidden and the centre button gone only once the stream plays.
        waitFor(() -> v(a, R.id.center_play_btn).getVisibility() == View.GONE
                && v(a, R.id.loading_layout).getVisibility() == View.INVISIBLE);
        // Playing also means the pause icon is showing and capture is enabled.
        assertEquals(R.drawable.video_btn_pause_selector, background(a, R.id.player_controller_play_pause));
        assertTrue(v(a, R.id.player_controller_capture_image).isEnabled());
    }

    private static String text(Activity a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    @Test
    public void resumeGetsCameraInfoAndPlays() throws Exception {
        Activity a = open("C100", "http://x/");
        waitPlaying(a);
        assertEquals(View.VISIBLE, v(a, R.id.player_controller_layout).getVisibility());
        assertEquals(View.GONE, v(a, R.id.player_msg).getVisibility());

        // Clicking pause flips the icon back to play, disables capture and brings back the centre
        // button, all without idling.
        v(a, R.id.player_controller_play_pause).performClick();
        assertEquals(R.drawable.video_btn_play_selector, background(a, R.id.player_controller_play_pause));
        assertFalse(v(a, R.id.player_controller_capture_image).isEnabled());
        assertEquals(View.VISIBLE, v(a, R.id.center_play_btn).getVisibility());
    }

    @Test
    public void emptySerialShowsErrorCode() throws Exception {
        final Activity a = open("", "http://x/");
        waitFor(() -> v(a, R.id.player_msg).getVisibility() == View.VISIBLE);
        // An empty serial yields an error text carrying code -333, and the centre button shows the
        // play text.
        assertEquals("设备序列号不能为空 errorCode:-333", text(a, R.id.player_msg));
        assertEquals(a.getString(R.string.play_text), text(a, R.id.center_play_btn));
        // Compares layout edges: the message lies wholly above the centre button.
        assertTrue(v(a, R.id.player_msg).getBottom() <= v(a, R.id.center_play_btn).getTop()); // above the button, clear of the controls below
        assertEquals(View.INVISIBLE, v(a, R.id.loading_layout).getVisibility());
        assertEquals(R.drawable.video_btn_play_selector, background(a, R.id.player_controller_play_pause));
        assertFalse(v(a, R.id.player_controller_capture_image).isEnabled());
    }

    @Test
    public void noNetworkAfterCameraInfoStopsWithMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the frame stops after fetching camera info and shows a network
        // message, with the centre button visible and loading hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        final Activity a = open("C500", "http://x/");
        waitFor(() -> v(a, R.id.player_msg).getVisibility() == View.VISIBLE);
        assertEquals("视频播放失败，请检查您的网络", text(a, R.id.player_msg));
        assertEquals(View.VISIBLE, v(a, R.id.center_play_btn).getVisibility());
        assertEquals(View.INVISIBLE, v(a, R.id.loading_layout).getVisibility());
    }

    @Test
    public void qualityButtonsFollowCapabilityAndSwitchRestartsPlay() throws Exception {
        final Activity a = open("C200", "http://x/");
        waitPlaying(a);
        // Balanced is the starting quality. The button for the current quality is disabled and the
        // other choices are enabled.
        assertEquals(a.getString(R.string.quality_balanced_text), text(a, R.id.quality_btn));
        assertTrue(v(a, R.id.quality_btn).isEnabled());
        for (int id : new int[]{R.id.quality_hd_btn, R.id.quality_balanced_btn, R.id.quality_fluent_btn}) {
            assertEquals(View.VISIBLE, v(a, id).getVisibility());
        }
        assertTrue(v(a, R.id.quality_hd_btn).isEnabled());
        assertFalse(v(a, R.id.quality_balanced_btn).isEnabled());

        v(a, R.id.quality_btn).performClick();
        assertEquals(View.VISIBLE, v(a, R.id.quality_select_layout).getVisibility());
        // Choosing HD closes the selector and shows loading with a quality-setting text.
        v(a, R.id.quality_hd_btn).performClick();
        assertEquals(View.GONE, v(a, R.id.quality_select_layout).getVisibility());
        assertEquals(View.VISIBLE, v(a, R.id.loading_layout).getVisibility());
        assertEquals("正在设置画面质量...", text(a, R.id.load_rate));
        // One idle pass lets the change go ahead before waiting for play again. Afterwards
        // load_rate shows a percentage and the enabled states of HD and balanced swap.
        Pages.idle();
        waitPlaying(a);
        assertTrue(text(a, R.id.load_rate).endsWith("%"));
        assertEquals(a.getString(R.string.quality_hd_text), text(a, R.id.quality_btn));
        assertFalse(v(a, R.id.quality_hd_btn).isEnabled());
        assertTrue(v(a, R.id.quality_balanced_btn).isEnabled());
    }

    @Test
    public void captureUploadsAndPostsSuccessOrShowsFailure() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"CODE\":\"ok\"}"));
        server.enqueue(new MockResponse().setBody("{\"CODE\":\"no\"}"));
        server.start();
        final List<String> posted = new ArrayList<>();
        LABEventCallback callback = new LABEventCallback() {
            @Override
            public void onEvent(LABEvent event, Object scope, ThreadMode threadMode) {
                posted.add(event.getType());
            }
        };
        // Subscribed before open so the success event cannot be missed. The finally block
        // unsubscribes so the shared bus carries nothing into later tests.
        LABEventBus.getInstance().subscribe(UPLOADED, this, callback, ThreadMode.MainThread);
        try {
            final Activity a = open("C300", server.url("/upload").toString());
            waitPlaying(a);
            File cache = RuntimeEnvironment.getApplication().getCacheDir();
            // Counts cache files before capturing, so each later count shows whether the capture
            // file was kept.
            int kept = cache.list().length;

            v(a, R.id.player_controller_capture_image).performClick();
            // Capture stays disabled while its upload runs and is enabled again once the upload
            // ends.
            assertFalse(v(a, R.id.player_controller_capture_image).isEnabled());
            // Waits for the bus event, which the frame posts only on a successful upload.
            waitFor(() -> !posted.isEmpty());
            RecordedRequest request = server.takeRequest();
            assertEquals("/upload", request.getPath());
            String body = request.getBody().readUtf8();
            // Multipart body: part "photo" with file image.jpg of type image/jpeg.
            assertTrue(body.contains("name=\"photo\"; filename=\"image.jpg\""));
            assertTrue(body.contains("Content-Type: image/jpeg"));
            assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast());
            waitFor(() -> v(a, R.id.player_controller_capture_image).isEnabled());
            assertEquals(kept, cache.list().length); // uploaded: the capture is dropped

            v(a, R.id.player_controller_capture_image).performClick();
            // The second response's CODE is not ok, so the toast shows a failure with the raw body
            // and nothing is posted; posted keeps one entry.
            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("上传图片失败"));
            assertEquals("上传图片失败 {\"CODE\":\"no\"}", ShadowToast.getTextOfLatestToast());
            assertEquals(1, posted.size());
            assertTrue(v(a, R.id.player_controller_capture_image).isEnabled());
            assertEquals(2, server.getRequestCount());
            assertEquals(kept + 1, cache.list().length); // not uploaded: the capture stays
        } finally {
            LABEventBus.getInstance().unsubscribe(UPLOADED, this, callback);
            server.shutdown();
        }
    }

    @Test
    public void fullScreenMovesPlayerAndBackReturnsIt() throws Exception {
        Activity a = open("C400", "http://x/");
        waitPlaying(a);
        // Recorded so the test can show the very same view is moved back rather than rebuilt.
        View root = v(a, R.id.surface_view_container).getRootView();
        View playerRoot = (View) v(a, R.id.surface_view_container).getParent();

        v(a, R.id.player_controller_full_screen).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EzvizFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The lifecycle is driven by hand in platform order: the host pauses, the full-screen
        // activity is created and resumed, then the host stops.
        pages.controller.pause();
        ActivityController<EzvizFullScreenActivity> full =
                Robolectric.buildActivity(EzvizFullScreenActivity.class, intent).setup();
        pages.controller.stop();
        Pages.idle();
        // The player's parent view now sits in the full-screen activity, and the host no longer
        // finds the surface container.
        assertSame(playerRoot, v(full.get(), R.id.surface_view_container).getParent());
        assertNull(v(a, R.id.surface_view_container));
        assertEquals(R.drawable.video_btn_smallscreen_selector, background(full.get(), R.id.player_controller_full_screen));
        assertTrue(v(full.get(), R.id.player_controller_capture_image).isEnabled());

        // Back finishes the full-screen activity. The host is restarted before full screen stops
        // and is destroyed, again in platform order.
        full.get().onBackPressed();
        assertTrue(full.get().isFinishing());
        full.pause();
        pages.controller.restart().start().resume();
        full.stop().destroy();
        Pages.idle();
        assertSame(playerRoot, v(a, R.id.surface_view_container).getParent());
        // The returned player is attached under the host's original window root again.
        assertSame(root, playerRoot.getRootView());
        assertEquals(R.drawable.video_btn_fullscreen_selector, background(a, R.id.player_controller_full_screen));
        waitPlaying(a);

        // destroyed while full screen, as by a rotation: the frame still takes the player back
        v(a, R.id.player_controller_full_screen).performClick();
        pages.controller.pause();
        full = Robolectric.buildActivity(EzvizFullScreenActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        pages.controller.stop();
        // This time full screen is destroyed before the host restarts, and the player still ends
        // up back in the host.
        full.pause().stop().destroy();
        pages.controller.restart().start().resume();
        Pages.idle();
        assertSame(playerRoot, v(a, R.id.surface_view_container).getParent());
        assertEquals(R.drawable.video_btn_fullscreen_selector, background(a, R.id.player_controller_full_screen));
    }

    @Test
    public void pushServerStartsOnce() {
        // The push server may already have started earlier in this JVM, so the count should grow
        // by one only if it had not.
        int before = AndroidpnUtils.getStartCount();
        boolean started = EzvizHelper.isPushServerStart;
        EzvizHelper.startPushServer(RuntimeEnvironment.getApplication());
        EzvizHelper.startPushServer(RuntimeEnvironment.getApplication());
        // The second call adds no start.
        assertEquals(before + (started ? 0 : 1), AndroidpnUtils.getStartCount());
        assertTrue(EzvizHelper.isPushServerStart);
    }
}
