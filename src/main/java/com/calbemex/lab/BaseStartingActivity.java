package com.calbemex.lab;

import android.app.Activity;
import android.os.Bundle;

import com.calbemex.lab.util.UiThreadHelper;

public abstract class BaseStartingActivity extends Activity {
    /**
     * 启动图停留1.6秒钟后，启动主界面
     */
    private Runnable startMainRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs once, on the UI thread, 1600 ms after onCreate, or after onRestart when
            // the splash was left before.
            startMainActivity();
            // Finishing removes the splash screen from the back stack, so Back does not return
            // to it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        UiThreadHelper.postDelayedOnUiThread(startMainRunnable, 1600);
    }

    /**
     * Leaving the splash before the main screen starts cancels the start; coming back waits the
     * 1.6 seconds again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        UiThreadHelper.postDelayedOnUiThread(startMainRunnable, 1600);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UiThreadHelper.removeCallbacks(startMainRunnable);
    }

    /**
     * Subclasses start the main screen here; this activity finishes right after.
     */
    protected abstract void startMainActivity();
}
