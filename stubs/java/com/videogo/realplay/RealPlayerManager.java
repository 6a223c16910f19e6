// Stand-in for the Ezviz SDK's RealPlayerManager: one live stream of one camera, driven by
// RealPlayerHelper and answering through the handler set here; not the vendor's code.
package com.videogo.realplay;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;
import com.videogo.widget.CustomRect;

public class RealPlayerManager {

    /** The camera's level and capability are known: getVideoLevel and getCapability answer. */
    public static final int MSG_GET_CAMERA_INFO_SUCCESS = 100;
    /** The stream plays; arg1 is the picture's width and arg2 its height. */
    public static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
    public static final int MSG_SET_VEDIOMODE_SUCCESS = 105;
    /** obj is the path of the JPEG written. */
    public static final int MSG_CAPTURE_PICTURE_SUCCESS = 109;
    public static final int MSG_CAPTURE_PICTURE_FAIL = 110;
    public static final int MSG_PROGRESS_CONNECTING = 125;
    public static final int MSG_PROGRESS_CONNECTED = 126;
    public static final int MSG_PROGRESS_STREAMING = 127;

    /** Every camera offers all three levels: fluent, balanced and HD, 1 meaning offered. */
    private static final String CAPABILITY = "1-1-1";

    private Handler handler;
    private SurfaceHolder surfaceHolder;
    private String cameraId;
    private int videoLevel;
    /** Changes on every start and stop, so the steps of an older start find they are stale. */
    private int taskId;
    private boolean playing;
    private boolean displayRegionEnabled;
    private CustomRect displayOriginalRect;
    private CustomRect displayCurrentRect;

    public RealPlayerManager(Context context) {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPlaySurface(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    /** With enable false the whole picture is shown; otherwise the part curRect maps onto oRect. */
    public void setDisplayRegion(boolean enable, CustomRect oRect, CustomRect curRect) throws BaseException {
        this.displayRegionEnabled = enable;
        this.displayOriginalRect = oRect;
        this.displayCurrentRect = curRect;
    }

    public int getVideoLevel() {
        return videoLevel;
    }

    public String getCapability() {
        return CAPABILITY;
    }

    Handler getHandler() {
        return handler;
    }

    String getCameraId() {
        return cameraId;
    }

    void setVideoLevel(int videoLevel) {
        this.videoLevel = videoLevel;
    }

    int start(String cameraId, int videoLevel) {
        this.cameraId = cameraId;
        this.videoLevel = videoLevel;
        playing = false;
        return ++taskId;
    }

    void stop() {
        playing = false;
        taskId++;
    }

    boolean isTask(int taskId) {
        return this.taskId == taskId;
    }

    boolean isPlaying() {
        return playing;
    }

    void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /** The picture's width at the current level; all levels are 16:9. */
    int getPictureWidth() {
        return videoLevel == 2 ? 1920 : videoLevel == 1 ? 1280 : 640;
    }

    int getPictureHeight() {
        return getPictureWidth() * 9 / 16;
    }
}
