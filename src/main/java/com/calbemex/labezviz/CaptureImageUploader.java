/*
 * Uploads one image file at a time as a multipart POST to a fixed URL through a shared OkHttp
 * client. upload reports through onError, without starting work, for a pending task, an empty URL
 * or a path that is not a file. A JSON reply whose CODE equals "ok", ignoring case, deletes the
 * file, calls onSuccess and posts an app event. cancel drops the callback and cancels both the
 * task and its HTTP call.
 */
package com.calbemex.labezviz;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.calbemex.lab.eventbus.LABEvent;
import com.calbemex.lab.eventbus.LABEventBus;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.OKHttpProvider;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;

import org.json.JSONObject;

public class CaptureImageUploader {

    private static final String TAG = "CaptureImageUploader";

    /**
     * Held by the uploader, not the task, so cancel can detach it; while it is null, results are
     * dropped.
     */
    private Callback callback;
    private String url;
    /**
     * Non-null while an upload is running. It is cleared in onPostExecute, in onCancelled and by
     * cancel.
     */
    private UploadTask uploadTask;

    public CaptureImageUploader(String url) {
        this.url = url;
    }

    public void upload(String path, Callback callback) {
        L.d(TAG, "upload() called with " + "path = ", path);
        // The new call's callback gets the error; the running upload keeps its own callback.
        if (uploadTask != null) {
            L.i(TAG, "upload 上一个任务未结束!");
            callback.onError("上一个任务未结束");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            callback.onError("上传失败 123");
            return;
        }
        File imgFile = new File(path);
        if (!imgFile.isFile()) {
            callback.onError("文件不存在");
            return;
        }
        // The callback is stored only after every check has passed.
        this.callback = callback;
        uploadTask = new UploadTask(url, imgFile);
        // The thread-pool executor lets the upload run beside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        if (callback != null) {
            callback = null;
            if (uploadTask != null) {
                uploadTask.cancelTask();
                uploadTask = null;
            }
        }
    }

    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        private File file;
        private Call call;
        private String msg;

        public UploadTask(String url, File file) {
            this.file = file;
            // The request is built on the caller's thread. The file goes in a part named photo
            // with the filename image.jpg.
            MultipartBuilder multipartBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("photo", "image.jpg",
                            RequestBody.create(OKHttpProvider.MEDIA_TYPE_JPG, file));
            Request request = new Request.Builder()
                    .url(url)
                    .post(multipartBuilder.build())
                    .build();
            call = OKHttpProvider.getInstance().newCall(request);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Response response = call.execute();
                String resStr = response.body().string();
                L.i(TAG, "doInBackground response=", resStr);
                JSONObject obj = new JSONObject(resStr);
                // A missing CODE throws, so msg becomes the exception text. Any other code makes
                // msg the whole response body.
                String res = obj.getString("CODE");
                if ("ok".equalsIgnoreCase(res)) {
                    file.delete();
                    return true;
                } else {
                    msg = resStr;
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg = e.getMessage();
            }
            // The image file is deleted only after a successful upload. On failure it stays.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            L.i(TAG, "UploadTask onPostExecute result=", result);
            if (callback != null) {
                if (result) {
                    callback.onSuccess();
                    LABEvent event = LABEvent.emptyEvent();
                    event.setType("hym.ezviz_video.upload_image_success");
                    LABEventBus.getInstance().post(event);
                } else {
                    callback.onError(msg);
                }
            }
            // Cleared after delivery so the next upload is accepted.
            uploadTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A newer upload may already have taken the field.
            if (uploadTask == this) {
                uploadTask = null;
            }
        }

        public void cancelTask() {
            cancel(false);
            // Cancelling the call aborts an in-flight request. Because the task is cancelled,
            // onCancelled runs instead of onPostExecute.
            call.cancel();
        }
    }

    public interface Callback {
        void onSuccess();
        void onError(String msg);
    }

}
