/*
 * Shows one image in a zoomable PhotoView and can save a copy of it to the public Pictures
 * directory. open() passes the URL as an Intent extra; onCreate reads it back and loads it through
 * the shared Picasso instance, with this activity as the load Callback, so onSuccess hides the
 * loading view and onError shows a message. The save button starts a second load of the same URL
 * into a file-writing target. Both requests are tagged with the activity, so onDestroy cancels
 * whichever is still pending.
 */
package com.calbemex.plugin.photoview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calbemex.lab.util.DisplayUtils;
import com.calbemex.lab.util.PicassoProvider;
import com.calbemex.lab.util.T;
import com.calbemex.plugin.common.R;
import com.squareup.picasso.Callback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AppCompatActivity implements View.OnClickListener, Callback {
    private static final String TAG = "PhotoViewActivity";

    private static final String INTENT_URL = "INTENT_URL";
    /**
     * Upper bound in pixels for each side of the displayed bitmap, read once when the activity
     * instance is built.
     */
    private int maxSize = DisplayUtils.getLength();
    private View loadingView;
    private PhotoView photoView;
    private String url;

    public static void open(Context context, String url) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putExtra(INTENT_URL, url);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        photoView = (PhotoView) findViewById(R.id.photo_view);
        loadingView = findViewById(R.id.loading);
        findViewById(R.id.save).setOnClickListener(this);
        url = getIntent().getStringExtra(INTENT_URL);

        // The decoded bitmap is capped at maxSize on both sides, keeping its aspect; onlyScaleDown
        // keeps smaller images at their own size. Tagging with this activity lets onDestroy cancel
        // the request.
        PicassoProvider.getInstance()
                .load(url)
                .resize(maxSize, maxSize)
                .centerInside()
                .onlyScaleDown()
                .tag(this)
                .into(photoView, this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        PicassoProvider.getInstance().cancelTag(this);
    }

    /**
     * Kept in a field because Picasso holds Target objects only weakly; without this reference the
     * anonymous target could be collected before the download finishes. Both completion paths set
     * it back to null.
     */
    private PicassoProvider.SaveFileTarget saveFileTarget;

    @Override public void onClick(final View v) {
        if (v.getId() == R.id.save) {
            // The button stays disabled until the target reports success or failure, so repeated
            // taps cannot start overlapping saves.
            v.setEnabled(false);
            saveFileTarget = new PicassoProvider.SaveFileTarget(getSaveFile()) {
                @Override protected void onSaveComplete(File file, boolean success) {
                    v.setEnabled(true);
                    if(success) {
                        T.showShort("图片已保存至 " + file.getAbsolutePath());
                    }else {
                        T.showShort("保存图片失败");
                    }
                    saveFileTarget = null;
                }

                @Override public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override public void onBitmapFailed(Drawable errorDrawable) {
                    v.setEnabled(true);
                    T.showShort("保存图片失败");
                    saveFileTarget = null;
                }
            };
            // Unlike the load in onCreate there is no resize here, so the target receives the
            // bitmap without the maxSize cap.
            PicassoProvider.getInstance()
                    .load(url)
                    .tag(this)
                    .into(saveFileTarget);
        }
    }

    /**
     * The name carries the time down to milliseconds, so saves made in different milliseconds get
     * different files.
     */
    private File getSaveFile() {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String fileName = "LAB_" + new SimpleDateFormat("yy-MM-dd_HH-mm-ss.SSS").format(new Date()) + ".jpg";
        return new File(picturesDir, fileName);
    }

    @Override public void onSuccess() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The loading view stays visible on failure; only the message is shown.
     */
    @Override public void onError() {
        T.showShort("加载图片失败");
    }

}
