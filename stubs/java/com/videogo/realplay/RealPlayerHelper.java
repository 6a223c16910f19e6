// Stand-in for the Ezviz SDK's RealPlayerHelper: plays, stops, captures and sets the quality of a
// camera's live stream, answering later on the handler's thread like a device; not the vendor's code.
package com.videogo.realplay;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RealPlayerHelper {

    /** The level of a camera nobody has set yet: balanced. */
    private static final int DEFAULT_VIDEO_LEVEL = 1;
    /** What a start sends, one message per turn of the handler's looper. */
    private static final int[] PLAY_STEPS = {
            RealPlayerManager.MSG_GET_CAMERA_INFO_SUCCESS,
            RealPlayerManager.MSG_PROGRESS_CONNECTING,
            RealPlayerManager.MSG_PROGRESS_CONNECTED,
            RealPlayerManager.MSG_PROGRESS_STREAMING,
            RealPlayerManager.MSG_REALPLAY_PLAY_SUCCESS,
    };

    private static RealPlayerHelper sInstance;

    private final Application application;
    /** Each camera's level as the device keeps it, by camera id. */
    private final Map<String, Integer> videoLevels = new HashMap<String, Integer>();

    private RealPlayerHelper(Application application) {
        this.application = application;
    }

    /** A different Application gets a new helper, with every camera back at the default level. */
    public static synchronized RealPlayerHelper getInstance(Application application) {
        if (sInstance == null || sInstance.application != application) {
            sInstance = new RealPlayerHelper(application);
        }
        return sInstance;
    }

    /**
     * Sends 100, 125, 126, 127 and then 102 with the picture size, each from its own post on the
     * manager's handler. A stop or a new start in between ends the sequence.
     */
    public void startRealPlayTask(RealPlayerManager mgr, String cameraId) {
        int taskId = mgr.start(cameraId, getVideoLevel(cameraId));
        postPlayStep(mgr, taskId, 0);
    }

    private void postPlayStep(final RealPlayerManager mgr, final int taskId, final int step) {
        final Handler handler = mgr.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mgr.isTask(taskId)) {
                    return;
                }
                Message msg = handler.obtainMessage(PLAY_STEPS[step]);
                if (msg.what == RealPlayerManager.MSG_REALPLAY_PLAY_SUCCESS) {
                    mgr.setPlaying(true);
                    msg.arg1 = mgr.getPictureWidth();
                    msg.arg2 = mgr.getPictureHeight();
                }
                // Delivered within this post, so nothing arrives after a stop.
                handler.dispatchMessage(msg);
                if (step + 1 < PLAY_STEPS.length) {
                    postPlayStep(mgr, taskId, step + 1);
                }
            }
        });
    }

    public void stopRealPlayTask(RealPlayerManager mgr) {
        mgr.stop();
    }

    /**
     * Writes the current picture as a JPEG into the cache dir and answers 109 with its absolute path,
     * or 110 if the manager is not playing or the file cannot be written.
     */
    public void capturePictureTask(final RealPlayerManager mgr) {
        final Handler handler = mgr.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String path = mgr.isPlaying() ? writePicture(mgr) : null;
                Message msg;
                if (path == null) {
                    msg = handler.obtainMessage(RealPlayerManager.MSG_CAPTURE_PICTURE_FAIL);
                } else {
                    msg = handler.obtainMessage(RealPlayerManager.MSG_CAPTURE_PICTURE_SUCCESS, path);
                }
                handler.dispatchMessage(msg);
            }
        });
    }

    private String writePicture(RealPlayerManager mgr) {
        Bitmap bitmap = Bitmap.createBitmap(mgr.getPictureWidth(), mgr.getPictureHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        OutputStream out = null;
        try {
            File file = File.createTempFile("capture_", ".jpg", application.getCacheDir());
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do with the stream
                }
            }
            bitmap.recycle();
        }
    }

    /**
     * Sets the camera's level on the device, so the manager and every later start use it, and
     * answers 105 from a post on the given handler.
     */
    public void setVedioModeTask(final RealPlayerManager mgr, final Handler handler, final int videoLevel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoLevels.put(mgr.getCameraId(), videoLevel);
                mgr.setVideoLevel(videoLevel);
                handler.dispatchMessage(handler.obtainMessage(RealPlayerManager.MSG_SET_VEDIOMODE_SUCCESS));
            }
        });
    }

    private int getVideoLevel(String cameraId) {
        Integer level = videoLevels.get(cameraId);
        return level == null ? DEFAULT_VIDEO_LEVEL : level;
    }
}
