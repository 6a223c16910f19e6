/*
 * Stand-in for the Umeng social SDK's Yixin callback activity: there is no Yixin client here, so it
 * just finishes; not the vendor's code.
 */
package com.umeng.socialize.yixin.controller.activity;

import android.app.Activity;
import android.os.Bundle;

public class YXCallbackActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
