/*
 * Embeds an EzvizRealPlayer in a native frame and drives playback from the frame's lifecycle.
 * extInfo is JSON giving the image upload URL, the access token and the device serial. Playback
 * starts once, posted to the UI thread, on the first resume. The frame and the full-screen
 * activity each hold a reference on the shared player. While the player is full screen,
 * checkPlayer is false and the frame leaves it alone.
 */
package com.calbemex.labezviz;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbemex.lab.Frame;
import com.calbemex.lab.frame.NativeFrame;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.UiThreadHelper;
import com.videogo.openapi.EzvizAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class EzvizVideoFrame extends NativeFrame implements EzvizRealPlayer.PlayerControlListener {

    private static final String TAG = "EzvizVideoFrame";
    private EzvizRealPlayer ezvizRealPlayer;
    private ViewGroup videoPlayerLayout;
    private boolean isFirst = true;
    /**
     * Null when extInfo is not valid JSON; then there is no upload URL and startPlay does nothing.
     */
    private JSONObject videoArg;

    public EzvizVideoFrame(String typeName, String id, String name, String uri, Frame.CallbackInterface callback, String extInfo) {
        super(typeName, id, name, uri, callback, extInfo);
        L.i(TAG, "EzvizVideoFrame extInfo=", extInfo);
        try {
            videoArg = new JSONObject(extInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View onCreateView() {
        videoPlayerLayout = new FrameLayout(getActivity());
        videoPlayerLayout.setBackgroundColor(Color.BLACK);
        ezvizRealPlayer = new EzvizRealPlayer(getActivity());
        // optString gives an empty string for a missing key, so the uploader reports an error on
        // each upload.
        String uploadUrl = videoArg == null ? null : videoArg.optString("upload_url");
        ezvizRealPlayer.setCaptureImageUploader(new CaptureImageUploader(uploadUrl));
        ezvizRealPlayer.addRef();
        ezvizRealPlayer.setPlayerControlListener(this);
        attachEzvizPlayerView();
        return videoPlayerLayout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkPlayer()) {
            // After full screen the activity took the view, so the frame registers as listener
            // again and re-adds the view.
            if (!isPlayerAttach()) {
                ezvizRealPlayer.setPlayerControlListener(this);
                ezvizRealPlayer.detachRootViewFromParent();
                attachEzvizPlayerView();
            }
            // isFirst is cleared even when checkPlayer fails, so only the very first resume can
            // start playback.
            if (isFirst) {
                // Posted so the start runs after the current resume pass finishes.
                UiThreadHelper.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlay();
                    }
                });
            }
        }
        isFirst = false;
    }

    @Override
    protected void onShown(boolean isResumed) {
        super.onShown(isResumed);
        // Starts only when also resumed, so a frame that is shown but paused stays stopped.
        if (checkPlayer() && isResumed) ezvizRealPlayer.start();
    }

    @Override
    protected void onHidden(boolean isResumed) {
        super.onHidden(isResumed);
        if (checkPlayer()) ezvizRealPlayer.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (checkPlayer()) ezvizRealPlayer.stop();
    }

    private void startPlay() {
        if (videoArg != null) {
            // The token is set on the shared EzvizAPI instance before playback starts.
            EzvizAPI.getInstance().setAccessToken(videoArg.optString("token"));
            ezvizRealPlayer.start(videoArg.optString("serial"));
            ezvizRealPlayer.showController();
        }
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        // Releases only this frame's reference; the activity keeps its own.
        if (ezvizRealPlayer != null) {
            detachEzvizPlayerView();
            ezvizRealPlayer.releaseRef();
            ezvizRealPlayer = null;
        }
    }

    private boolean checkPlayer() {
        return ezvizRealPlayer != null && !ezvizRealPlayer.isFullScreen();
    }

    private void attachEzvizPlayerView() {
        if (ezvizRealPlayer != null) videoPlayerLayout.addView(ezvizRealPlayer.getRootView());
    }

    private void detachEzvizPlayerView() {
        videoPlayerLayout.removeAllViews();
    }

    private boolean isPlayerAttach() {
        return videoPlayerLayout.getChildCount() > 0;
    }

    @Override
    public void onFullScreenChange(boolean isFullScreen) {
        // Any reported change opens the full-screen activity. The listener is removed first, so
        // the activity alone receives the player's callbacks.
        ezvizRealPlayer.removePlayerControlListener(this);
        EzvizFullScreenActivity.open(ezvizRealPlayer, getActivity());
    }
}
