/*
 * Shows an existing EzvizRealPlayer's view full screen in its own activity. open passes the player
 * through a static field, which onCreate takes and clears at once. While open, the activity holds
 * a reference on the player and acts as its control listener. It finishes when the player reports
 * it has left full screen, and back asks for that exit.
 */
package com.calbemex.labezviz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calbemex.lab.util.L;

public class EzvizFullScreenActivity extends AppCompatActivity implements EzvizRealPlayer.PlayerControlListener {

    private static final String TAG = "EzvizFullScreenActivity";
    /**
     * Handoff slot between open and the next onCreate. An instance that finds it empty finishes at
     * once.
     */
    private static EzvizRealPlayer sEzvizRealPlayer;

    private EzvizRealPlayer mEzvizRealPlayer;
    private ViewGroup playerContainerView;

    public static void open(EzvizRealPlayer ezvizRealPlayer, Context context) {
        sEzvizRealPlayer = ezvizRealPlayer;
        Intent intent = new Intent(context, EzvizFullScreenActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEzvizRealPlayer = sEzvizRealPlayer;
        // Cleared right away, so a recreated instance cannot take the same player again.
        sEzvizRealPlayer = null;
        if (mEzvizRealPlayer == null) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This reference is released in onDestroy.
        mEzvizRealPlayer.addRef();
        mEzvizRealPlayer.setPlayerControlListener(this);
        // The view is taken from its previous parent first, since a view can have only one parent.
        mEzvizRealPlayer.detachRootViewFromParent();
        playerContainerView = new FrameLayout(this);
        playerContainerView.setBackgroundColor(Color.BLACK);
        playerContainerView.addView(mEzvizRealPlayer.getRootView());
        setContentView(playerContainerView);
    }

    private boolean checkPlayer() {
        // True only while the player is full screen; once it leaves, the frame's lifecycle
        // controls playback.
        return mEzvizRealPlayer != null && mEzvizRealPlayer.isFullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkPlayer()) {
            mEzvizRealPlayer.showController();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (checkPlayer() && mEzvizRealPlayer.isPlaying()) {
            mEzvizRealPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEzvizRealPlayer != null) {
            // Destroyed while still full screen (rotation, the system): the player leaves full
            // screen, which drops this activity as its listener and lets the frame take it back.
            mEzvizRealPlayer.setFullScreen(false);
            mEzvizRealPlayer.releaseRef();
            // Frees the player's view so the frame can attach it again.
            playerContainerView.removeAllViews();
            mEzvizRealPlayer = null;
        }
        sEzvizRealPlayer = null;
    }

    @Override
    public void onFullScreenChange(boolean isFullScreen) {
        if (isFullScreen) {
            L.w(TAG, "onFullScreenChange ");
            return;
        }
        mEzvizRealPlayer.removePlayerControlListener(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mEzvizRealPlayer != null) {
            // Back does not finish directly: it asks the player to leave full screen, and
            // onFullScreenChange(false) then finishes.
            mEzvizRealPlayer.setFullScreen(false);
        } else {
            finish();
        }
    }
}
