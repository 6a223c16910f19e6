/*
 * Camera screen that scans codes with ZBarView and returns the first decoded text to its caller.
 * onResume starts the camera and scanning and onPause stops the camera, so scanning runs only
 * while the screen is in front. handleResult vibrates, stores the text under QR_CODE_RESULT with
 * RESULT_OK and finishes; leaving by the up button or back sets no result, which the caller
 * receives as a cancelled result.
 */
package com.calbemex.plugin.qrcode;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.calbemex.lab.util.L;

public class QRCodeCaptureActivity extends AppCompatActivity implements QRCodeView.ResultHandler {
    private static final String TAG = "QRCodeCaptureActivity";

    /**
     * Extra key the caller reads the decoded text from; QRCodePlugin reads this constant.
     */
    public static final String QR_CODE_RESULT = "RESULT";

    private ZBarView zBarView;
    Vibrator vibrator;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫描二维码");
        setContentView(R.layout.activity_qrcode_capture);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        zBarView = (ZBarView) findViewById(R.id.zbar_view);
        zBarView.setResultHandler(this);
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        if(item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        }else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override protected void onResume() {
        super.onResume();
        zBarView.startSpotAndShowRect();
    }

    @Override protected void onPause() {
        super.onPause();
        zBarView.stopCamera();
    }

    @Override
    public void handleResult(String result) {
        L.i(TAG, "handleResult result=", result);
        // Vibrates for 200 ms as scan feedback; this needs the VIBRATE permission.
        vibrator.vibrate(200);

        Intent intent = new Intent();
        intent.putExtra(QR_CODE_RESULT, result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * After a camera error the activity stays open, so the user has to leave it, which yields a
     * cancelled result.
     */
    @Override public void handleCameraError() {
        Toast.makeText(this, "打开摄像头失败", Toast.LENGTH_SHORT).show();
    }
}
