/*
 * Wraps a live video view for one camera. It inflates its own layout, fetches the camera's info by
 * serial, then starts a RealPlayerManager stream through the shared RealPlayerHelper on the
 * surface it tracks. Results arrive as Messages on mHandler, and handleMessage sends them to the
 * handlers for play success or failure, quality changes, capture and loading progress. The mStatus
 * field, changed only through setStatus, drives the play/pause icon, which buttons are enabled and
 * the center play button. Callers start with start(serial), may stop and restart, and finish with
 * release() or balanced addRef/releaseRef calls.
 */
package com.calbemex.labezviz;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calbemex.lab.util.L;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.resp.CameraInfo;
import com.videogo.realplay.RealPlayerHelper;
import com.videogo.realplay.RealPlayerManager;
import com.videogo.util.ConnectionDetector;
import com.videogo.widget.CustomRect;
import com.videogo.widget.CustomTouchListener;

/**
 * 视频实时播放器 In most cases, you should only call from
 * the UI thread.
 */
public class EzvizRealPlayer implements SurfaceHolder.Callback, Handler.Callback, View.OnClickListener, CameraInfoManager.Callback {
    private static final String TAG = "EzvizRealPlayer";

    /** 获取设备信息中 */
    private static final int STATUS_GET_CAMERA_INFO =-333;
    /** 视频播放时的Surface */
    private SurfaceHolder mRealPlaySh;

    /**
     * Manager for the current stream, replaced on every startPlay. It stays set after stop(), so
     * quality, capture and zoom calls reach the last stream until the next start.
     */
    private RealPlayerManager mRealPlayMgr;
    /** 当前app中存储的camera信息 */
    private CameraInfo mCameraInfo;

    /**
     * Pending camera-info request. It is cancelled when the serial changes or on release, so a
     * stale request is not left behind.
     */
    private CameraInfoManager.CameraInfoCall mCameraInfoCall;
    /** 播放状态 */
    private int mStatus = STATUS_INIT;


    private Handler mHandler;
    /** 设备序列号 */
    private String mDeviceSerial;


    /** 播放缩放系数 */
    private float mPlayScale = 1;
    /** 实时预览view */
    private RatioSurfaceView mRealPlaySv;
    /** 实时预览画面size比例 */
    private float mRealRatio = 9 / 16f;
    private RealPlayerHelper mRealPlayerHelper;

    /**
     * Number of holders sharing this player. releaseRef calls release() once it drops to zero or
     * below.
     */
    private int refCount;

    /**
     * Uses the application context for inflation and the helper singleton. The Handler binds to
     * the constructing thread's Looper, so the player must be built on a thread that has one,
     * normally the UI thread.
     */
    public EzvizRealPlayer(Context c) {
        this.context = c.getApplicationContext();
        // Inflated with no parent; callers attach getRootView() themselves, and
        // detachRootViewFromParent undoes that.
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_ezviz_real_player, null);
        mRealPlaySv = (RatioSurfaceView) this.rootView.findViewById(R.id.player_surface_view);
        this.centerPlayBtn = this.rootView.findViewById(R.id.center_play_btn);
        this.centerPlayBtn.setOnClickListener(this);

        this.controllerLayout = (ViewGroup) this.rootView.findViewById(R.id.player_controller_layout);
        this.playPauseBtn = (ImageButton) this.controllerLayout.findViewById(R.id.player_controller_play_pause);
        this.playPauseBtn.setBackgroundResource(R.drawable.video_btn_play_selector);
        this.playPauseBtn.setOnClickListener(this);
        this.fullScreenBtn = (ImageButton) this.controllerLayout.findViewById(R.id.player_controller_full_screen);
        this.fullScreenBtn.setOnClickListener(this);
        this.qualityBtn = (TextView) this.controllerLayout.findViewById(R.id.quality_btn);
        this.qualityBtn.setOnClickListener(this);
        // Disabled until setStatus enables it for INIT, STOP or PLAY. The first setStatus call
        // that changes state takes over.
        this.qualityBtn.setEnabled(false);
        this.qualitySelectLayout = this.controllerLayout.findViewById(R.id.quality_select_layout);
        this.qualityHdBtn = this.controllerLayout.findViewById(R.id.quality_hd_btn);
        this.qualityHdBtn.setOnClickListener(this);
        this.qualityBalancedBtn = this.controllerLayout.findViewById(R.id.quality_balanced_btn);
        this.qualityBalancedBtn.setOnClickListener(this);
        this.qualityFluentBtn = this.controllerLayout.findViewById(R.id.quality_fluent_btn);
        this.qualityFluentBtn.setOnClickListener(this);
        this.captureImageBtn = this.controllerLayout.findViewById(R.id.player_controller_capture_image);
        this.captureImageBtn.setOnClickListener(this);

        this.loadingLayout = this.rootView.findViewById(R.id.loading_layout);
        this.loadRateView = (TextView) this.loadingLayout.findViewById(R.id.load_rate);
        this.playerMsgView = (TextView) this.rootView.findViewById(R.id.player_msg);
        // Pinch zoom on the surface goes through mRealPlayTouchListener, which gates zoom on
        // STATUS_PLAY.
        mRealPlaySv.setOnTouchListener(mRealPlayTouchListener);
        mRealPlaySv.getHolder().addCallback(this);
        mHandler = new Handler(this);
        mRealPlayerHelper = RealPlayerHelper.getInstance((Application) this.context);

        MyFrameLayout mSurfaceViewContainer = ((MyFrameLayout) this.rootView.findViewById(R.id.surface_view_container));
        // A touch-down anywhere in the container shows or hides the controller bar.
        mSurfaceViewContainer.setOnTouchDownListener(new MyFrameLayout.OnTouchDownListener() {
            @Override
            public void onDown() {
                EzvizRealPlayer.this.toggleControllerLayout();
            }
        });
        // Keeps the touch listener's scale rectangle at the view's current size, for example 1080
        // by 608 after a layout pass, so zoom regions follow resizes.
        mRealPlaySv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                mRealPlayTouchListener.setSacaleRect(4, 0, 0, right - left, bottom - top);
            }
        });
    }

    private View rootView;
    private ViewGroup controllerLayout;
    private View centerPlayBtn;
    private ImageButton playPauseBtn;
    private ImageButton fullScreenBtn;
    private TextView qualityBtn;
    private View qualitySelectLayout;
    private View qualityHdBtn;
    private View qualityBalancedBtn;
    private View qualityFluentBtn;
    private View captureImageBtn;
    private View loadingLayout;
    private TextView loadRateView;
    private TextView playerMsgView;

    private Context context;


    /**
     * 开启并播放，如果设备号和上一次开启播放时不同，则先会停止上一个再重新开始
     *
     * @param deviceSerial 设备序列号
     */
    public void start(String deviceSerial) {
        L.i(TAG, "start() called with deviceSerial = ", deviceSerial);
        if (deviceSerial == null) {
            L.e(TAG, "start deviceSerial == null");
            return;
        }
        if (!deviceSerial.equals(mDeviceSerial)) {
            stop();
            mCameraInfo = null;
            if (mCameraInfoCall != null) {
                mCameraInfoCall.cancel();
                mCameraInfoCall = null;
            }
            mDeviceSerial = deviceSerial;
        }
        start();
    }

    /**
     * 开启并播放
     */
    public void start() {
        L.i(TAG, "start mStatus=", mStatus, " mDeviceSerial=", mDeviceSerial);
        if (isPlaying()) {
            L.w(TAG, "start 已经开始 mStatus=", mStatus);
            return;
        }
        if (mDeviceSerial == null) {
            L.w(TAG, "start mDeviceSerial == null");
            return;
        }
        if (mCameraInfo == null) {
            L.i(TAG, "start mCameraInfo == null getCameraInfo");
            setStatus(STATUS_GET_CAMERA_INFO);
            showLoading();
            mCameraInfoCall = CameraInfoManager.getCameraInfo(mDeviceSerial, this);
            return;
        }
        this.startPlay();
    }

    /**
     * Requires mCameraInfo to be non-null, which both callers ensure. A camera whose info status
     * is not 1 is reported as offline with code -334, and the play is not attempted.
     */
    private void startPlay() {
        if (!ConnectionDetector.isNetworkAvailable(context)) {
            // Leaves a pending camera-info fetch state, so the player can be started again.
            stop();
            showMsg("视频播放失败，请检查您的网络");
            return;
        }
        if (mCameraInfo.getStatus() != 1) {
            error("设备不在线", -334);
            return;
        }
        // The status is set before the task is queued, so isPlaying is already true when the
        // handler messages come back.
        setStatus(STATUS_START);
        mRealPlayMgr = new RealPlayerManager(context);
        mRealPlayMgr.setHandler(mHandler);
        mRealPlayMgr.setPlaySurface(mRealPlaySh);
        mRealPlayerHelper.startRealPlayTask(mRealPlayMgr, mCameraInfo.getCameraId());
        // Each new stream starts unzoomed, and the progress text starts from a random value of 0
        // to 17 percent.
        mPlayScale = 1;
        showMsg(null);
        showLoading();
        updateLoadingProgress(0);
    }

    /** 默认状态 */
    private static final int STATUS_INIT = 0;
    /** 开始播放 */
    private static final int STATUS_START = 1;
    /** 停止播放 */
    private static final int STATUS_STOP = 2;
    /** 播放成功 */
    private static final int STATUS_PLAY = 3;

    /**
     * 停止播放
     */
    public void stop() {
        // Returns early in INIT or STOP, so calling it twice is harmless. From
        // STATUS_GET_CAMERA_INFO it moves to STOP without cancelling the fetch, so a late result
        // caches the info but does not start playback.
        L.i(TAG, "stop mStatus=", mStatus);
        if (mStatus == STATUS_STOP || mStatus == STATUS_INIT) {
            return;
        }
        setStatus(STATUS_STOP);
        if (mRealPlayMgr != null) {
            mRealPlayerHelper.stopRealPlayTask(mRealPlayMgr);
        }
        hideLoading();
    }

    /**
     * 释放播放器并重置状态
     */
    public void release() {
        // Returns the player to its first state while keeping its views, so it can be started
        // again later. The listener, the full-screen flag and any pending upload are cleared, and
        // the root view is taken off its parent.
        stop();
        hideLoading();
        if (mCameraInfoCall != null) {
            mCameraInfoCall.cancel();
            mCameraInfoCall = null;
        }
        mCameraInfo = null;
        mDeviceSerial = null;
        setStatus(STATUS_INIT);
        showMsg(null);
        mPlayScale = 1;
        isFullScreen = false;
        this.fullScreenBtn.setBackgroundResource(R.drawable.video_btn_fullscreen_selector);
        mPlayerControlListener = null;
        this.detachRootViewFromParent();
        isUploading = false;
        if (captureImageUploader != null) {
            captureImageUploader.cancel();
        }
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        // True while fetching info, starting or playing. The play/pause icon and the start() guard
        // both rely on this wider meaning.
        return mStatus == STATUS_GET_CAMERA_INFO || mStatus == STATUS_START || mStatus == STATUS_PLAY;
    }

    /**
     * 设置播放器播放的状态
     */
    private void setStatus(int status) {
        // Nothing happens when the status does not change. The icon changes only when isPlaying
        // flips; for example, START to PLAY keeps the pause icon.
        if (status != mStatus) {
            boolean oldIsPlaying = isPlaying();
            mStatus = status;
            boolean isPlaying = isPlaying();
            if (oldIsPlaying != isPlaying) {
                if (isPlaying) {
                    playPauseBtn.setBackgroundResource(R.drawable.video_btn_pause_selector);
                } else {
                    playPauseBtn.setBackgroundResource(R.drawable.video_btn_play_selector);
                }
            }
            // Quality can be chosen when idle, stopped or playing, but not while info is loading
            // or the stream is starting.
            this.qualityBtn.setEnabled(status == STATUS_INIT || status == STATUS_STOP || status == STATUS_PLAY);
            // Capture needs a running stream and no upload in progress.
            this.captureImageBtn.setEnabled(status == STATUS_PLAY && !isUploading);
            if (status == STATUS_INIT || status == STATUS_STOP) {
                centerPlayBtn.setVisibility(View.VISIBLE);
            } else {
                centerPlayBtn.setVisibility(View.GONE);
            }
        }
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * Lets the same root view be moved into another container. Without it, addView would fail
     * because the view already has a parent.
     */
    public void detachRootViewFromParent() {
        ViewGroup view = (ViewGroup) this.rootView.getParent();
        if (view != null) {
            view.removeView(this.rootView);
        }
    }

    private CustomTouchListener mRealPlayTouchListener = new CustomTouchListener() {
        @Override
        public boolean canZoom(float scale) {
            // Pinch zoom is accepted only once the stream is playing.
            return mStatus == STATUS_PLAY;
        }

        @Override
        public boolean canDrag(int direction) {
            // Drag is allowed only while zoomed in.
            return mPlayScale != 1;
        }

        @Override
        public void onSingleClick() {
        }

        @Override
        public void onDoubleClick(MotionEvent e){
        }

        @Override
        public void onZoom(float scale) {
        }

        @Override
        public void onZoomChange(float scale, CustomRect oRect,
                                 CustomRect curRect) {
            // Scales below 1 are clamped to 1, so zooming out past normal size just resets the
            // display region.
            if (mStatus == STATUS_PLAY) {
                if (scale < 1) {
                    scale = 1;
                }
                setPlayScale(scale, oRect, curRect);
            }
        }

        @Override
        public void onDrag(int direction, float distance, float rate) {
        }

        @Override
        public void onEnd(int mode) {
        }

    };

    /**
     * With scale 1 the region is reset, unless it is already 1. Any other scale passes the
     * original and current rects to the manager. mPlayScale is updated even when the manager
     * throws, so canDrag follows the requested scale.
     */
    private void setPlayScale(float scale, CustomRect oRect, CustomRect curRect) {
        if (mRealPlayMgr == null) {
            return;
        }
        if (scale == 1) {
            if (mPlayScale == scale) {
                return;
            }
            try {
                mRealPlayMgr.setDisplayRegion(false, null, null);
            } catch (BaseException e) {
                L.w(TAG, "setPlayScale ", e);
            }

        } else {
            try {
                mRealPlayMgr.setDisplayRegion(true, oRect, curRect);
            } catch (BaseException e) {
                e.printStackTrace();
            }
        }
        mPlayScale = scale;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The manager may already exist if start ran before the surface was ready; it gets the
        // surface as soon as one exists.
        mRealPlaySh = holder;
        if (mRealPlayMgr != null) {
            mRealPlayMgr.setPlaySurface(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The manager is detached from the destroyed surface, so it does not draw to a released
        // surface.
        mRealPlaySh = null;
        if (mRealPlayMgr != null) {
            mRealPlayMgr.setPlaySurface(null);
        }
    }

    /**
     * Null hides the message line; any other text shows it.
     */
    private void showMsg(String msg) {
        if (msg == null) {
            if (this.playerMsgView.getVisibility() != View.GONE) {
                this.playerMsgView.setVisibility(View.GONE);
            }
        } else {
            this.playerMsgView.setText(msg);
            this.playerMsgView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        showLoading(null, true);
    }

    /**
     * The text is overwritten each time. With outsideTouchable false the layout becomes clickable
     * and takes the taps meant for the views beneath, as during a quality change.
     */
    private void showLoading(String loadText, boolean outsideTouchable) {
        this.loadRateView.setText(loadText);
        if (this.loadingLayout.getVisibility() != View.VISIBLE) {
            this.loadingLayout.setVisibility(View.VISIBLE);
        }
        this.loadingLayout.setClickable(!outsideTouchable);
    }

    private void hideLoading() {
        if (this.loadingLayout.getVisibility() == View.VISIBLE) {
            // INVISIBLE keeps the layout's space; clickable is reset so taps reach the surface
            // again.
            this.loadingLayout.setVisibility(View.INVISIBLE);
        }
        this.loadingLayout.setClickable(false);

    }

    /**
     * Adds a random 0 to 17 to the given stage value. For example, 40 shows 40% to 57%, so
     * successive stages may not rise smoothly.
     */
    private void updateLoadingProgress(int progress) {
        // 显示的进度带有随机偏移
        this.loadRateView.setText((int) (18d * Math.random()) + progress + "%");
    }

    /**
     * 切换控制栏的显示状态
     */
    private void toggleControllerLayout() {
        // When hiding, the pending auto-hide is cancelled and the quality menu closes with the
        // bar. When showing, a new 4-second auto-hide is scheduled.
        if (this.controllerLayout.getVisibility() == View.VISIBLE) {
            mHandler.removeCallbacks(hideControllerLayoutRunnable);
            this.controllerLayout.setVisibility(View.GONE);
            setQualityLayoutVisible(false);
        } else {
            this.controllerLayout.setVisibility(View.VISIBLE);
            delayHideControllerLayout();
        }
    }

    private void delayHideControllerLayout() {
        // Removing the pending runnable first means each click or show restarts the 4000 ms
        // countdown instead of stacking timers.
        mHandler.removeCallbacks(hideControllerLayoutRunnable);
        mHandler.postDelayed(hideControllerLayoutRunnable, 4000);
    }

    private Runnable hideControllerLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The bar may have been hidden by hand already; the check avoids repeating that work.
            if (EzvizRealPlayer.this.controllerLayout.getVisibility() == View.VISIBLE) {
                EzvizRealPlayer.this.controllerLayout.setVisibility(View.GONE);
                setQualityLayoutVisible(false);
            }
        }
    };


    /**
     * 设置画面质量菜单的显示状态
     */
    private void setQualityLayoutVisible(boolean visible) {
        this.qualitySelectLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 画面码率菜单是否显示出来了
     */
    private boolean isQualityLayoutVisible() {
        return this.qualitySelectLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        // Any click on a controller button keeps the bar on screen for another 4 seconds.
        delayHideControllerLayout();
        int vid = v.getId();
        if (vid == R.id.center_play_btn) {
            this.start();
        } else if (vid == R.id.player_controller_play_pause) {
            // Taps are ignored while the fetch runs. In STOP it starts, and otherwise it calls
            // stop(), which does nothing in STATUS_INIT, so a fresh player starts from the center
            // button.
            if (mStatus == STATUS_GET_CAMERA_INFO) {
                return;
            }
            if (mStatus == STATUS_STOP) {
                this.start();
            } else {
                this.stop();
            }
        } else if (vid == R.id.player_controller_full_screen) {
            this.setFullScreen(!this.isFullScreen);
        } else if (vid == R.id.quality_btn) {
            this.setQualityLayoutVisible(!this.isQualityLayoutVisible());
        } else if (vid == R.id.quality_hd_btn) {
            // Quality levels passed on: 2 for HD, 1 for balanced, 0 for fluent. These match the
            // values handleGetCameraInfoSuccess reads back from getVideoLevel.
            this.setQualityMode(2);
        } else if (vid == R.id.quality_balanced_btn) {
            this.setQualityMode(1);
        } else if (vid == R.id.quality_fluent_btn) {
            this.setQualityMode(0);
        } else if (vid == R.id.player_controller_capture_image) {
            this.captureImage();
        }
    }

    private void captureImage() {
        // Does nothing before the first stream exists. Otherwise the button stays disabled and
        // isUploading stays true until the handler reports success or failure and finishCapture
        // runs.
        if (mRealPlayMgr != null) {
            mRealPlayerHelper.capturePictureTask(mRealPlayMgr);
            captureImageBtn.setEnabled(false);
            isUploading = true;
            Toast.makeText(context, "正在截图请稍后...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs setCaptureImageUploader to have been called, because the uploader is used here with no
     * null check. Both upload outcomes end in finishCapture.
     */
    private void handleCapturePictureSuccess(String imageSavePath) {
        L.i(TAG, "handleCapturePictureSuccess path=", imageSavePath);
        captureImageUploader.upload(imageSavePath, new CaptureImageUploader.Callback() {

            @Override
            public void onSuccess() {
                Toast.makeText(context, "上传图片成功", Toast.LENGTH_SHORT).show();
                finishCapture();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(context, "上传图片失败" + " " + message, Toast.LENGTH_SHORT).show();
                finishCapture();
            }
        });
    }

    private void handleCapturePictureError() {
        L.i(TAG, "handleCapturePictureError");
        Toast.makeText(context, "截图失败", Toast.LENGTH_SHORT).show();
        finishCapture();
    }

    private void finishCapture() {
        // The button is re-enabled only if the stream is still playing. Otherwise the next
        // setStatus to PLAY enables it, since isUploading is now false.
        if (mStatus == STATUS_PLAY) {
            captureImageBtn.setEnabled(true);
        }
        isUploading = false;
    }

    /**
     * The menu closes at once. With no manager nothing else happens; otherwise blocking loading is
     * shown until message 105 or 106 hides it.
     */
    private void setQualityMode(int newQuality) {
        setQualityLayoutVisible(false);
        if (mRealPlayMgr != null) {
            showLoading("正在设置画面质量...", false);
            mRealPlayerHelper.setVedioModeTask(mRealPlayMgr, mHandler, newQuality);
        }
    }

    /**
     * Runs on message 100. The button label shows the current level: 2 is HD, 1 is balanced, any
     * other value is fluent.
     */
    private void handleGetCameraInfoSuccess() {
        if (mRealPlayMgr != null) {
            int videoLevel = mRealPlayMgr.getVideoLevel();
            switch (videoLevel) {
                case 2:
                    this.qualityBtn.setText(R.string.quality_hd_text);
                    break;
                case 1:
                    this.qualityBtn.setText(R.string.quality_balanced_text);
                    break;
                default:
                    this.qualityBtn.setText(R.string.quality_fluent_text);
                    break;
            }
            String capability = mRealPlayMgr.getCapability();
            L.i(TAG, "handleGetCameraInfoSuccess capability=", capability);
            // The capability is read as three dash-separated numbers: index 0 for fluent, 1 for
            // balanced, 2 for HD, where 0 hides that option. For example, "1-1-0" hides only the
            // HD button.
            String[] qualitys = capability.split("-");
            try {
                if (Integer.parseInt(qualitys[2]) == 0) {
                    this.qualityHdBtn.setVisibility(View.GONE);
                } else {
                    this.qualityHdBtn.setVisibility(View.VISIBLE);
                }
                if (Integer.parseInt(qualitys[1]) == 0) {
                    this.qualityBalancedBtn.setVisibility(View.GONE);
                } else {
                    this.qualityBalancedBtn.setVisibility(View.VISIBLE);
                }
                if (Integer.parseInt(qualitys[0]) == 0) {
                    this.qualityFluentBtn.setVisibility(View.GONE);
                } else {
                    this.qualityFluentBtn.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The option for the level already in use is disabled, so it cannot be picked again.
            this.qualityHdBtn.setEnabled(videoLevel != 2);
            this.qualityBalancedBtn.setEnabled(videoLevel != 1);
            this.qualityFluentBtn.setEnabled(videoLevel != 0);
        }
    }

    private void handleSetVideoModeSuccess() {
        // Restarts the stream so the new quality applies. stop() moves to STOP, which lets start()
        // pass its isPlaying guard, and the cached CameraInfo sends it straight to startPlay.
        hideLoading();
        stop();
        start();
    }

    private void handleSetVideoModeFail(int errorCode) {
        hideLoading();
        Toast.makeText(context, "视频质量切换失败 errorCode:" + errorCode, Toast.LENGTH_SHORT).show();
    }

    private void handlePlaySuccess(Message msg) {
        // Example: arg1 1280 and arg2 720 give 720 / 1280 = 0.5625. A zero arg1 falls back to
        // 9/16, avoiding an infinite or NaN ratio.
        setStatus(STATUS_PLAY);
        hideLoading();
        if (msg.arg1 != 0) {
            mRealRatio = (float) msg.arg2 / msg.arg1;
        } else {
            mRealRatio = 9 / 16f;
        }
        L.i(TAG, "handlePlaySuccess mRealRatio=", mRealRatio);
        mRealPlaySv.setHwRatio(mRealRatio);
        // Resets any zoom left from before the stream started; it does nothing if the scale is
        // already 1.
        setPlayScale(1, null, null);
    }

    private void handlePlayFail(int errorCode) {
        L.e(TAG, "handlePlayFail:" + errorCode);
        // 将错误码转换为提示信息
        String txt;
        // Several SDK codes share each text. Unknown codes get a generic message, and the raw code
        // is always appended by error().
        switch (errorCode) {
            case 2003:
            case 340404:
            case 380121:
                txt = "设备不在线";
                break;
            case 2009:
                txt = "播放失败，连接设备异常";
                break;
            case 10002:
            case 10003:
            case 20004:
            case 340412:
            case 380128:
            case 380253:
                txt = "播放失败，未登录";
                break;
            case 10011:
            case 20005:
                txt = "验证硬件特征码失败";
                break;
            case 330001:
            case 330002:
            case 331100:
                txt = "播放失败，密码错误";
                break;
            case 330005:
            case 330426:
            case 340005:
            case 340410:
            case 380045:
                txt = "设备连接数过大";
                break;
            case 330409:
            case 340409:
                txt = "视频播放失败，设备已开启隐私保护";
                break;
            case 340015:
                txt = "连接服务器失败";
                break;
            case 400003:
                txt = "设备不在线";
                break;
            case 400011:
                txt = "视频播放失败";
                break;
            case 400028:
                txt = "设备密码不能为空";
                break;
            default:
                txt = "视频播放失败,未知错误";
                break;
        }
        error(txt, errorCode);
    }

    /**
     * Stops first, so the play button comes back, then shows the text with the code, for example
     * "设备不在线 errorCode:-334".
     */
    private void error(String msg, int errorCode) {
        stop();
        showMsg(msg + " errorCode:" + errorCode);
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.i(TAG, "handleMessage msg.what=", msg.what);
        // The what codes come from the RealPlayerManager and helper tasks. Record and voice-talk
        // codes are only logged, and stages 100, 125, 126 and 127 raise the shown progress from 20
        // to 80.
        switch (msg.what) {
            case 102:
                handlePlaySuccess(msg);
                break;
            case 103:
                handlePlayFail(msg.arg1);
                break;
            case 111:
                error("请输入设备密码", 111);
                break;
            case 112:
                error("请输入视频图片加密密码", 112);
                break;
            case 107:
                L.i(TAG, "handleMessage MSG_START_RECORD_SUCCESS");
                break;
            case 108:
                L.e(TAG, "handleMessage MSG_START_RECORD_FAIL");
                break;
            case 109:
                handleCapturePictureSuccess((String) msg.obj);
                break;
            case 110:
                handleCapturePictureError();
                break;
            case 113:
                L.i(TAG, "handleMessage MSG_REALPLAY_VOICETALK_SUCCESS");
                break;
            case 114:
                L.e(TAG, "handleMessage MSG_REALPLAY_VOICETALK_FAIL");
                break;
            case 115:
                L.i(TAG, "handleMessage MSG_REALPLAY_VOICETALK_STOP");
                break;
            case 105:
                handleSetVideoModeSuccess();
                break;
            case 106:
                handleSetVideoModeFail(msg.arg1);
                break;
            case 100:
                updateLoadingProgress(20);
                handleGetCameraInfoSuccess();
                break;
            case 125:
                updateLoadingProgress(40);
                break;
            case 126:
                updateLoadingProgress(60);
                break;
            case 127:
                updateLoadingProgress(80);
                break;

            default:
                L.d(TAG, "handleMessage default");
                break;
        }
        // Every message is reported as handled, including unknown ones.
        return true;
    }

    @Override
    public void onGetCameraInfoSuccess(CameraInfo cameraInfo, String deviceSerial, String msg) {
        // A null result only aborts playback while still in a playing state. A stopped or idle
        // player stays silent.
        if (cameraInfo == null) {
            L.i(TAG, "onGetCameraInfoSuccess cameraInfo = null deviceSerial=", deviceSerial, " msg=", msg);
        } else {
            L.i(TAG, "onGetCameraInfoSuccess cameraInfo.getCameraId=", cameraInfo.getCameraId(), " getDeviceSerial=", cameraInfo.getDeviceSerial(), " msg=", msg, " mStatus=", mStatus);
        }
        if (cameraInfo == null) {
            L.w(TAG, "onGetCameraInfoSuccess cameraInfo == null msg=", msg);
            if (isPlaying()) {
                error(msg, STATUS_GET_CAMERA_INFO);
            }
            return;
        }
        // A result for another serial is ignored, since start(serial) may have switched devices
        // while the request ran. A null mDeviceSerial accepts any result.
        boolean update = mDeviceSerial == null || mDeviceSerial.equals(deviceSerial);
        if (update) {
            mCameraInfo = cameraInfo;
            if (mStatus == STATUS_GET_CAMERA_INFO) {
                this.startPlay();
            }
        } else {
            L.w(TAG, "onGetCameraInfoSuccess !mDeviceSerial.equals(cameraInfo.getDeviceSerial())");
        }
    }

    /**
     * 显示操作button
     */
    public void showController() {
        // Public way to show the bar; unlike the toggle, it never hides it, and it restarts the
        // 4-second auto-hide.
        if (this.controllerLayout.getVisibility() != View.VISIBLE) {
            this.controllerLayout.setVisibility(View.VISIBLE);
        }
        delayHideControllerLayout();
    }

    private PlayerControlListener mPlayerControlListener;

    public void setPlayerControlListener(PlayerControlListener playerControlListener) {
        mPlayerControlListener = playerControlListener;
    }

    public void removePlayerControlListener(PlayerControlListener listener) {
        // Clears the listener only if it is still the given one, so an old owner cannot remove a
        // newer owner's listener.
        if (mPlayerControlListener == listener) {
            mPlayerControlListener = null;
        }
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    private boolean isFullScreen;

    public void setFullScreen(boolean fullScreen) {
        // With no listener, the request is only logged: the flag and the icon stay as they were.
        // The flag changes only after the listener is told.
        if (isFullScreen == fullScreen) {
            return;
        }
        if (mPlayerControlListener == null) {
            L.w(TAG, "setFullScreen mPlayerControlListener == null");
        } else {
            isFullScreen = fullScreen;
            mPlayerControlListener.onFullScreenChange(fullScreen);
            this.fullScreenBtn.setBackgroundResource(fullScreen ? R.drawable.video_btn_smallscreen_selector : R.drawable.video_btn_fullscreen_selector);
        }

    }

    public void addRef() {
        refCount++;
    }

    /**
     * Example: two addRef calls then two releaseRef calls release on the second. An unmatched
     * releaseRef also releases and resets the count to 0, so it never stays negative.
     */
    public void releaseRef() {
        refCount--;
        if (refCount <= 0) {
            this.release();
            refCount = 0;
        }
    }

    public void setCaptureImageUploader(CaptureImageUploader captureImageUploader) {
        this.captureImageUploader = captureImageUploader;
    }

    private CaptureImageUploader captureImageUploader;

    /**
     * True from capture start until finishCapture. Meanwhile setStatus keeps the capture button
     * disabled even in STATUS_PLAY.
     */
    private boolean isUploading;


    public interface PlayerControlListener {
        /**
         * 切换到全屏或小屏时回调
         *
         * @param isFullScreen 是否全屏
         */
        void onFullScreenChange(boolean isFullScreen);
    }

}
