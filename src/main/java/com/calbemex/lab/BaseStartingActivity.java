package com.calbemex.lab;

import android.app.Activity;
import android.os.Bundle;

import com.calbemex.lab.util.UiThreadHelper;

public abstract class BaseStartingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        /**
         * 启动图停留1.6秒钟后，启动主界面
         */
        UiThreadHelper.postDelayedOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs once, on the UI thread, 1600 ms after onCreate.
                startMainActivity();
                // Finishing removes the splash screen from the back stack, so Back does not return
                // to it.
                finish();
            }
        }, 1600);
    }

    /**
     * Subclasses start the main screen here; this activity finishes right after.
     */
    protected abstract void startMainActivity();
}
