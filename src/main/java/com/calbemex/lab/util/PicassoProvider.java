/*
 * Lazily builds one shared Picasso on the application context that downloads through the OkHttp
 * client from OKHttpProvider. The client is read only at that first build, so one set by a later
 * OKHttpProvider.init is not used. SaveFileTarget writes each loaded bitmap on the app's default
 * executor, then posts the outcome back to the UI thread.
 */
package com.calbemex.lab.util;

import android.graphics.Bitmap;

import com.calbemex.lab.LABApplication;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The one Picasso of the app, built on the application and loading through OKHttpProvider's client.
 */
public class PicassoProvider {
    private static final String TAG = "PicassoProvider";

    private static Picasso instance;

    /**
     * Synchronized so that concurrent first calls still build a single instance; every later call
     * returns it.
     */
    public static synchronized Picasso getInstance() {
        if (instance == null) {
            instance = new Picasso.Builder(LABApplication.getInstance())
                    .downloader(new OkHttpDownloader(OKHttpProvider.getInstance()))
                    .build();
        }
        return instance;
    }

    /**
     * Writes the loaded bitmap to the file as JPEG on the default pool, then reports
     * onSaveComplete on the UI thread. Missing parent directories are created.
     */
    public static abstract class SaveFileTarget implements Target {
        private final File file;

        public SaveFileTarget(File file) {
            this.file = file;
        }

        @Override public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            LABApplication.DEFAULT_EXECUTOR_SERVICE.execute(new Runnable() {
                @Override public void run() {
                    // Stays false when opening the file throws, so onSaveComplete then reports
                    // failure.
                    boolean success = false;
                    FileOutputStream out = null;
                    try {
                        file.getParentFile().mkdirs();
                        out = new FileOutputStream(file);
                        // Quality 100 is the top JPEG setting; compress returns false when the
                        // bitmap could not be written.
                        success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        L.e(TAG, e, "save failed ", file);
                    } finally {
                        // The stream may still be null here if opening failed; the outcome is
                        // reported either way.
                        IOUtils.closeQuietly(out);
                    }
                    // Copied into a final local so the posted runnable can capture it.
                    final boolean result = success;
                    UiThreadHelper.postOnUiThread(new Runnable() {
                        @Override public void run() {
                            onSaveComplete(file, result);
                        }
                    });
                }
            });
        }

        /**
         * Runs on the UI thread with the target file; success is false when the write failed.
         */
        protected abstract void onSaveComplete(File file, boolean success);
    }
}
