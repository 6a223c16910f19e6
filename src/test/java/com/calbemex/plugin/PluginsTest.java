/*
 * Runs the photoView, qrcode and app-social plugins the way a page does, calling
 * GlobalJSObj.execPlugin(plugin, action, callbackId, argsJson) on the main activity's root
 * LABWebView. setUp starts MainActivity, takes the top Window of the fragment stack, and fetches
 * the JavaScript interface registered under GlobalJSObj.JS_NAME. Plugins reply by loading a
 * javascript: URL that calls cbkManager.exec with the callback id, and answer() parses that back
 * into JSON. Native graphics mode gives real bitmaps, PNG and JPEG coding, and frame decoding.
 */
package com.calbemex.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.calbemex.hym.MainActivity;
import com.calbemex.hym.R;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Window;
import com.calbemex.lab.jsobjs.GlobalJSObj;
import com.calbemex.lab.widget.FragmentStackView;
import com.calbemex.plugin.photoview.PhotoViewActivity;
import com.calbemex.plugin.qrcode.QRCodeCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.umeng.socialize.controller.SocialController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photoView, qrcode and app-social plugins, called as a page calls them through GlobalJSObj
 * on the main activity's root web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {
    private MainActivity main;
    private LABWebView webView;
    private GlobalJSObj page;

    @Before
    public void setUp() {
        // setup() runs create through resume, and idle then lets the work it posted finish.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        FragmentStackView stack = main.findViewById(R.id.fragment_stack_view);
        // The root page is the Window on top of the stack; its view holds the LABWebView.
        webView = ((Window) stack.peek()).getView().findViewById(R.id.lab_web_view);
        page = (GlobalJSObj) shadowOf(webView).getJavascriptInterface(GlobalJSObj.JS_NAME);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s, sleeping for background loads and advancing the
        // main looper for posted results.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.call());
    }

    /** The page's last answer for callbackId: {"status":n,"message":...}. */
    private JSONObject answer(String callbackId) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        // The JSON is cut from between this prefix and the ", false);" tail. The assertion's
        // message is the URL itself, so a mismatch shows what was actually loaded.
        String prefix = "javascript:$.lab.cbkManager.exec('" + callbackId + "', ";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(", false);"));
        return new JSONObject(url.substring(prefix.length(), url.length() - ", false);".length()));
    }

    @Test
    public void photoViewShowsTheImageAndSavesIt() throws Exception {
        // Wider than the screen's longer side: shown capped at it, keeping its 2:1 aspect.
        int width = com.calbemex.lab.util.DisplayUtils.getLength() * 2, height = width / 2;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the saved copy can be checked against the source's size and colour.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png.toByteArray())));
        }
        server.start();
        try {
            String url = server.url("/photo.png").toString();
            // The argument is a JSON array whose first element holds the image URL. Robolectric
            // only records the started activity, so PhotoViewActivity is built by hand from that
            // intent.
            page.execPlugin("photoView", "open", "p1", "[{\"url\":\"" + url + "\"}]");
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());

            final PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
            final View loading = viewer.findViewById(com.calbemex.plugin.common.R.id.loading);
            // The loading view is gone only once the image is shown.
            waitFor(() -> loading.getVisibility() == View.GONE);
            assertEquals("/photo.png", server.takeRequest().getPath());
            Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(com.calbemex.plugin.common.R.id.photo_view)).getDrawable()).getBitmap();
            // For example, if getLength() is 1280, the source is 2560x1280 and is shown at
            // 1280x640, half in each direction.
            assertEquals(width / 2 + "x" + height / 2, shown.getWidth() + "x" + shown.getHeight());

            final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            viewer.findViewById(com.calbemex.plugin.common.R.id.save).performClick();
            // The toast names the saved file once saving finishes. The file keeps the full source
            // resolution, not the shown size.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存至 "));
            File[] saved = pictures.listFiles();
            // Exactly one file must exist in the Pictures directory after saving.
            assertEquals(1, saved.length);
            assertEquals("图片已保存至 " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
            byte[] jpg = java.nio.file.Files.readAllBytes(saved[0].toPath());
            Bitmap written = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            assertEquals(width, written.getWidth());
            assertEquals(height, written.getHeight());
            int pixel = written.getPixel(width / 2, height / 2);
            // The loose bounds allow for JPEG loss around pure red.
            assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        } finally {
            server.shutdown();
        }
    }

    private ShadowActivity.IntentForResult startScan(String callbackId) {
        page.execPlugin("qrcode", "scan", callbackId, "[]");
        // scan starts its activity for a result. The request is read from the recorded results,
        // and the result is later fed back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void qrcodeAnswersTheDecodedTextOrACancel() throws Exception {
        ShadowActivity.IntentForResult started = startScan("q1");
        ActivityController<QRCodeCaptureActivity> capture = Robolectric.buildActivity(QRCodeCaptureActivity.class, started.intent).setup();
        assertNotNull(capture.get().getSupportActionBar());

        int width = 320, height = 240;
        BitMatrix code = new QRCodeWriter().encode("hym://friend/42", BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a width*height luma plane followed by interleaved chroma at half resolution:
        // 320*240 = 76800 luma bytes plus 38400 chroma bytes, 115200 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The 200x200 code is centred at offsets (320-200)/2 = 60 and (240-200)/2 = 20;
                // pixels outside it are white.
                int cx = x - (width - 200) / 2, cy = y - (height - 200) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                // Dark modules get luma 0 and light ones 255.
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // Chroma bytes of 128 carry no colour, so the frame is pure greyscale.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // The preview size is set to the buffer's dimensions, since onPreviewFrame receives the
        // camera along with the bytes.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        ZBarView zBarView = capture.get().findViewById(com.calbemex.plugin.qrcode.R.id.zbar_view);
        // Feeding this one frame decodes it, and the activity finishes with RESULT_OK straight
        // away, as the next assertions show.
        zBarView.onPreviewFrame(nv21, camera);

        assertTrue(capture.get().isFinishing());
        ShadowActivity shadowCapture = shadowOf(capture.get());
        assertEquals(Activity.RESULT_OK, shadowCapture.getResultCode());
        // The result is routed back to MainActivity by hand, and the page is answered with code
        // "0" and the decoded text.
        shadowOf(main).receiveResult(started.intent, shadowCapture.getResultCode(), shadowCapture.getResultIntent());
        JSONObject message = answer("q1").getJSONObject("message");
        assertEquals("0", message.getString("code"));
        assertEquals("hym://friend/42", message.getString("data"));

        started = startScan("q2");
        capture = Robolectric.buildActivity(QRCodeCaptureActivity.class, started.intent).setup();
        // Back cancels the scan, and the page then gets code "-1".
        capture.get().onBackPressed();
        assertTrue(capture.get().isFinishing());
        shadowCapture = shadowOf(capture.get());
        shadowOf(main).receiveResult(started.intent, shadowCapture.getResultCode(), shadowCapture.getResultIntent());
        assertEquals("-1", answer("q2").getJSONObject("message").getString("code"));
    }

    @Test
    public void socialSharesAndLogsIn() throws Exception {
        // share takes title, content, url and imgUrl; SocialController.lastShared records what was
        // handed over.
        page.execPlugin("app-social", "share", "s1",
                "[{\"title\":\"T\",\"content\":\"come and see\",\"url\":\"http://hym.local/a\",\"imgUrl\":\"http://hym.local/a.png\"}]");
        JSONObject share = answer("s1");
        assertEquals(0, share.getInt("status"));
        assertEquals("分享成功", share.getString("message"));
        assertEquals("T", SocialController.lastShared.title);
        assertEquals("come and see", SocialController.lastShared.content);
        assertEquals("http://hym.local/a", SocialController.lastShared.url);
        assertEquals("http://hym.local/a.png", SocialController.lastShared.imgUrl);

        // The platform is passed in lower case and reported in upper case, with code "200" for a
        // successful login.
        page.execPlugin("app-social", "login", "s2", "[\"weixin\"]");
        JSONObject login = answer("s2").getJSONObject("message");
        assertEquals("200", login.getString("code"));
        assertEquals("WEIXIN", login.getJSONObject("data").getString("platform"));

        page.execPlugin("app-social", "login", "s3", "[\"facebook\"]");
        JSONObject unsupported = answer("s3");
        // An unknown platform answers status 1 and names the platform in the message.
        assertEquals(1, unsupported.getInt("status"));
        assertEquals("不支持的平台:facebook", unsupported.getString("message"));

        // This share lacks title and imgUrl and answers status 4, unlike the status 0 of the full
        // one.
        page.execPlugin("app-social", "share", "s4", "[{\"content\":\"c\",\"url\":\"http://hym.local/a\"}]");
        assertEquals(4, answer("s4").getInt("status"));
    }
}
