package com.calbemex.lab;

import android.content.Intent;

/**
 * Receives the result of an activity started through LABActivity.
 */
public interface ActivityResultCallback {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
