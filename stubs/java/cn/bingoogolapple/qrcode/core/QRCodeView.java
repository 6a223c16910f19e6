/*
 * Stand-in for bga-qrcode's QRCodeView (the served bga-qrcodecore has another API): a FrameLayout
 * holding the camera preview; each preview frame goes to processData and a decoded text goes to the
 * ResultHandler. Written from QRCodeCaptureActivity's calls; not the library's code.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(String result);

        void handleCameraError();
    }

    private final SurfaceView surfaceView;
    private boolean surfaceReady;
    private Camera camera;
    private ResultHandler resultHandler;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /**
     * Opens the back camera and starts the preview, asking for one frame at a time; reports
     * handleCameraError when the camera can't be opened or started. The preview display is set
     * here if the surface exists already, otherwise once it is created.
     */
    public void startSpotAndShowRect() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            resultHandler.handleCameraError();
            return;
        }
        try {
            camera.setDisplayOrientation(90);
            if (surfaceReady) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            stopCamera();
            resultHandler.handleCameraError();
            return;
        }
        camera.setOneShotPreviewCallback(this);
    }

    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes an NV21 frame of the camera's preview size on the calling thread (the camera
     * delivers frames on the thread that opened it, here the UI thread). A found text goes to
     * handleResult; otherwise the next frame is asked for while the camera is open.
     */
    @Override public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String result = processData(data, size.width, size.height);
        if (result != null) {
            resultHandler.handleResult(result);
        } else if (this.camera != null) {
            this.camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * @return the decoded text, or null when the frame holds no code
     */
    protected abstract String processData(byte[] data, int width, int height);

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                stopCamera();
                resultHandler.handleCameraError();
            }
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
