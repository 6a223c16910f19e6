/*
 * Replacement for the simplecrop library's crop screen, which no registry serves: written from the
 * project's one call (EditAvatarHelper). It takes a picture from the system camera (its returned
 * thumbnail) or the gallery, crops its centre to the asked aspect, scales it to width x height,
 * writes a JPEG to the out path and returns that path as IMAGE_PATH. Not the library's code.
 */
package com.github.yinhangfeng.simplecrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleCropImageActivity extends Activity {
    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final int SOURCE_CAMERA = 1;
    public static final int SOURCE_GALLERY = 2;

    private static final int PICK_REQUEST_CODE = 1;

    public static void open(Activity activity, int requestCode, String outPath, int source, int width, int height) {
        Intent intent = new Intent(activity, SimpleCropImageActivity.class)
                .putExtra("outPath", outPath)
                .putExtra("source", source)
                .putExtra("width", width)
                .putExtra("height", height);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick;
            if (getIntent().getIntExtra("source", SOURCE_GALLERY) == SOURCE_CAMERA) {
                pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            startActivityForResult(pick, PICK_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = resultCode == RESULT_OK && data != null ? readPicture(data) : null;
        String outPath = getIntent().getStringExtra("outPath");
        if (picture != null && writeCropped(picture, outPath)) {
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, outPath));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap readPicture(Intent data) {
        if (data.getData() == null) {
            return (Bitmap) data.getParcelableExtra("data");
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean writeCropped(Bitmap picture, String outPath) {
        int width = getIntent().getIntExtra("width", picture.getWidth());
        int height = getIntent().getIntExtra("height", picture.getHeight());
        // the largest centred part of the picture with the asked aspect
        int cropWidth = picture.getWidth();
        int cropHeight = cropWidth * height / width;
        if (cropHeight > picture.getHeight()) {
            cropHeight = picture.getHeight();
            cropWidth = cropHeight * width / height;
        }
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - cropWidth) / 2,
                (picture.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
        try (OutputStream out = new FileOutputStream(outPath)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }
}
