/*
 * Plugin registered as "qrcode" that launches QRCodeCaptureActivity and reports the scanned text
 * back to the page. execute stores the callback context in a field and starts the scanner for a
 * result; onActivityResult answers through that same stored context and then clears it. Only one
 * scan is tracked at a time: a request arriving while another is pending first fails the older
 * one.
 */
package com.calbemex.plugin.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.calbemex.lab.ActivityRequestCode;
import com.calbemex.lab.plugin.LABPlugin;
import com.calbemex.lab.plugin.PluginCallbackContext;
import com.calbemex.lab.plugin.PluginEntry;
import com.calbemex.lab.util.L;

import org.json.JSONException;

public class QRCodePlugin extends LABPlugin {
    private static final String TAG = "QRCodePlugin";

    public static PluginEntry createPluginEntry() {
        return new PluginEntry("qrcode", QRCodePlugin.class, false);
    }

    private PluginCallbackContext mPluginCallbackContext;

    @Override public boolean execute(String action, String rawArgs, final PluginCallbackContext callbackContext) throws JSONException {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // error(1) goes to the earlier caller so it is not left waiting once its context
                // is replaced below.
                if(mPluginCallbackContext != null) {
                    L.w(TAG, "execute mPluginCallbackContext != null 上一次请求还未结束!");
                    mPluginCallbackContext.error(1);
                }
                mPluginCallbackContext = callbackContext;
                Intent intent = new Intent(activity, QRCodeCaptureActivity.class);
                // The request code must match the check in onActivityResult.
                activity.startActivityForResult(QRCodePlugin.this, intent, ActivityRequestCode.SCAN_QR_CODE_REQUEST_CODE);
            }
        });
        return true;
    }

    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean handled;
        if(requestCode == ActivityRequestCode.SCAN_QR_CODE_REQUEST_CODE) {
            // Code "0" carries the decoded text; any other result code, including the cancelled
            // result when the user backs out of the scanner, becomes "-1" with no data.
            if (resultCode == Activity.RESULT_OK) {
                String result = intent.getStringExtra(QRCodeCaptureActivity.QR_CODE_RESULT);
                mPluginCallbackContext.success("0", "success", result);
            } else {
                mPluginCallbackContext.success("-1", "取消操作", null);
            }
            // Clearing the field marks the request finished, so the next execute does not treat it
            // as still pending.
            mPluginCallbackContext = null;
            handled = true;
        }else {
            L.w(TAG, "onActivityResult requestCode != ActivityRequestCode.SCAN_QR_CODE_REQUEST_CODE");
            mPluginCallbackContext.success("-1", "取消操作", null);
            mPluginCallbackContext = null;
            handled = false;
        }
        return handled;
    }
}
