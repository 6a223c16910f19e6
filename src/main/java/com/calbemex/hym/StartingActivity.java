package com.calbemex.hym;

import android.content.Intent;

import com.calbemex.lab.BaseStartingActivity;

/**
 * The launcher: shows the splash, then the main screen.
 */
public class StartingActivity extends BaseStartingActivity {

    @Override
    protected void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }
}
