/*
 * Checks how the root page's WebChromeClient handles file inputs and full-screen views, and checks
 * the common-avatar plugin. Pages supplies the activity, the root LABWebView and the page stack.
 * The tests call chrome client methods directly, choose entries in the latest AlertDialog, and
 * return activity results with receiveResult, driving SimpleCropImageActivity by hand where its
 * output matters. An accept type of the form lab/avatar_W_H brings up the avatar editor instead of
 * the plain picker and carries the crop size.
 */
package com.calbemex.plugin.avatar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.calbemex.hym.R;
import com.calbemex.lab.ActivityRequestCode;
import com.calbemex.lab.LABWebView;
import com.calbemex.lab.Pages;
import com.github.yinhangfeng.simplecrop.SimpleCropImageActivity;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's file input and full-screen views, and the avatar plugin.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {
    private Pages pages;
    private LABWebView webView;
    private WebChromeClient chrome;
    /**
     * Holds whatever the chooser callback passed last, null included.
     */
    private Uri[] chosen;

    @Before
    public void setUp() {
        pages = new Pages();
        webView = pages.rootWebView();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    private void choose(final String acceptType) {
        // The parameters supply a single accept type and an ACTION_GET_CONTENT intent for it.
        chrome.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{acceptType}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptType); }
        });
    }

    private static void pick(int item) {
        // Clicking list position item selects that dialog entry; idle then runs whatever work the
        // choice posted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, item, item);
        Pages.idle();
    }

    @Test
    public void fileInputUsesPickerOrAvatarEditor() {
        // A plain image type goes straight to a picker started with FILE_CHOOSER_REQUEST_CODE, and
        // the returned data URI is handed to the page.
        choose("image/*");
        ShadowActivity.IntentForResult picker = shadowOf(pages.activity).getNextStartedActivityForResult();
        assertEquals(ActivityRequestCode.FILE_CHOOSER_REQUEST_CODE, picker.requestCode);
        shadowOf(pages.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertEquals("file:///sdcard/a.png", chosen[0].toString());

        // The suffix _300_200 becomes the width 300 and height 200 extras of the crop intent.
        choose("lab/avatar_300_200");
        // Entry 1 opens the cropper, and its IMAGE_PATH result reaches the page as a file URI.
        pick(1);
        ShadowActivity.IntentForResult crop = shadowOf(pages.activity).getNextStartedActivityForResult();
        assertEquals(SimpleCropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(300, crop.intent.getIntExtra("width", 0));
        assertEquals(200, crop.intent.getIntExtra("height", 0));
        shadowOf(pages.activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("IMAGE_PATH", "/sdcard/x.jpg"));
        assertEquals("file:///sdcard/x.jpg", chosen[0].toString());

        choose("lab/avatar");
        // Entry 2 sends null to the page, replacing the earlier URI.
        pick(2);
        assertNull(chosen);
    }

    @Test
    public void fullScreenVideoCoversAndBackRestores() {
        final boolean[] hidden = {false};
        View video = new View(pages.activity);
        // The video becomes the first child of full_screen_layout, which turns visible. Back hides
        // it, calls onCustomViewHidden and leaves one entry on the page stack.
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        FrameLayout full = pages.activity.findViewById(R.id.full_screen_layout);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(video, full.getChildAt(0));
        pages.activity.onBackPressed();
        assertEquals(View.GONE, full.getVisibility());
        assertTrue(hidden[0]);
        assertEquals(1, pages.stack().getStackSize());
    }

    @Test
    public void avatarIsCroppedAndUploaded() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"url\":\"a.jpg\"}"));
        server.start();
        // The arguments give the upload URL, the form field name and a 100x100 target size.
        pages.global().execPlugin("common-avatar", "edit", "cb1",
                "[{\"url\":\"" + server.url("/upload") + "\",\"name\":\"avatar\",\"width\":100,\"height\":100}]");
        pick(1);
        ShadowActivity.IntentForResult crop = shadowOf(pages.activity).getNextStartedActivityForResult();

        // The cropper asks for a gallery pick when created; it is given a 300x200 PNG and finishes
        // with the cropped file's path.
        SimpleCropImageActivity cropper = Robolectric.buildActivity(SimpleCropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        byte[] jpeg = Files.readAllBytes(new File(result.getStringExtra("IMAGE_PATH")).toPath());
        Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 300x200 input comes out at the requested 100x100.
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());

        // Passing the crop result to the host starts a multipart upload under the field name
        // avatar.
        shadowOf(pages.activity).receiveResult(crop.intent, Activity.RESULT_OK, result);
        RecordedRequest upload = server.takeRequest();
        assertTrue(upload.getBody().readUtf8().contains("name=\"avatar\""));
        // Polls up to 300 times, about 3 s, until the page's last URL mentions cb1.
        for (int i = 0; i < 300 && !String.valueOf(Pages.lastUrl(webView)).contains("cb1"); i++) {
            Thread.sleep(10);
            Pages.idle();
        }
        // The server's JSON becomes data inside a code "0" message with status 0.
        assertEquals("javascript:$.lab.cbkManager.exec('cb1', {\"status\":0,\"message\":{\"code\":\"0\",\"msg\":\"success\",\"data\":{\"url\":\"a.jpg\"}}}, false);",
                Pages.lastUrl(webView));
        server.shutdown();

        pages.global().execPlugin("common-avatar", "edit", "cb2", "[{\"url\":\"u\",\"name\":\"n\"}]");
        pick(2);
        // Choosing entry 2 answers cb2 with status 0 and code "-1".
        assertTrue(Pages.lastUrl(webView).contains("'cb2', {\"status\":0,\"message\":{\"code\":\"-1\""));
        pages.global().execPlugin("common-avatar", "edit", "cb3", "[{bad");
        // Arguments that are not valid JSON are answered at once with status 4.
        assertTrue(Pages.lastUrl(webView).startsWith("javascript:$.lab.cbkManager.exec('cb3', {\"status\":4"));
    }
}
