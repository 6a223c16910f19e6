/*
 * Runs the avatar edit-and-upload flow for a plugin call. execute reads the target size, upload
 * URL and form-field name, then on the UI thread shows EditAvatarHelper's dialog with this plugin
 * as its callback. onConfirm keeps the helper and registers the plugin for activity results, and
 * onActivityResult forwards one result to that helper. The helper then calls onCancel or onResult;
 * a result starts UploadAvatarTask, which posts the image as multipart form data and reports the
 * parsed JSON reply. curCallbackContext holds the one pending request and is cleared as soon as it
 * is answered or handed to the upload task.
 */
package com.calbemex.plugin.avatar;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calbemex.lab.Config;
import com.calbemex.lab.plugin.LABPlugin;
import com.calbemex.lab.plugin.PluginCallbackContext;
import com.calbemex.lab.plugin.PluginEntry;
import com.calbemex.lab.util.L;
import com.calbemex.lab.util.OKHttpProvider;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 头像修改插件
 */
public class AvatarPlugin extends LABPlugin implements EditAvatarHelper.Callback {
    private static final String TAG = "AvatarPlugin";

    public static PluginEntry createPluginEntry() {
        return new PluginEntry("common-avatar", AvatarPlugin.class, false);
    }

    private PluginCallbackContext curCallbackContext;

    private String uploadUrl;
    private String avatarName;

    @Override
    public boolean execute(String action, final JSONArray args, final PluginCallbackContext callbackContext) throws JSONException {
        // args[0] must be a JSON object; getString throws JSONException if "url" or "name" is
        // absent, while a missing, zero or negative width or height becomes 200.
        JSONObject option = args.getJSONObject(0);
        int width = option.optInt("width");
        if (width <= 0) {
            width = 200;
        }
        int height = option.optInt("height");
        if (height <= 0) {
            height = 200;
        }
        final int w = width;
        final int h = height;
        final String url = option.getString("url");
        final String name = option.getString("name");
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(name)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A request still pending is failed with error 1 before it is replaced, so
                    // only the newest caller waits for the edit result.
                    if (curCallbackContext != null) {
                        L.e(TAG, "execute 上一个请求未结束!");
                        curCallbackContext.error(1);
                    }

                    curCallbackContext = callbackContext;
                    uploadUrl = url;
                    avatarName = name;
                    EditAvatarHelper.showDlg(activity, w, h, AvatarPlugin.this);
                }
            });
        } else {
            callbackContext.error("参数错误");
        }

        // true is returned even when the parameters were rejected, since that case is already
        // answered through callbackContext.
        return true;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        L.i(TAG, "onActivityResult() called with requestCode = ", requestCode, ", resultCode = ", resultCode, ", data = ", data);
        // The helper is used for one result only; before onConfirm it is null and any activity
        // result is ignored.
        if (editAvatarHelper != null) {
            editAvatarHelper.onActivityResult(requestCode, resultCode, data);
            editAvatarHelper = null;
        }
        return true;
    }

    private EditAvatarHelper editAvatarHelper;

    @Override
    public void onConfirm(EditAvatarHelper helper) {
        L.i(TAG, "onConfirm");

        editAvatarHelper = helper;
        activity.setActivityResultCallback(this);
    }

    @Override
    public void onCancel() {
        L.i(TAG, "onCancel");

        if (curCallbackContext != null) {
            // Cancellation is reported through success with code "-1", not through error; the
            // upload reports "0" or "1" the same way.
            curCallbackContext.success("-1", "用户取消编辑", null);
            curCallbackContext = null;
        }
    }

    @Override
    public void onResult(Uri uri, File file) {
        L.i(TAG, "onResult file=", file);

        if (curCallbackContext != null) {
            // The task gets its own copies of the callback, URL and field name, so a later execute
            // call cannot change where this upload goes or whom it answers.
            new UploadAvatarTask(curCallbackContext, file, uploadUrl, avatarName)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            curCallbackContext = null;
        }
    }

    private class UploadAvatarTask extends AsyncTask<Void, Void, Void> {
        private PluginCallbackContext curCallbackContext;

        private File file;
        private String url;
        private String name;

        public UploadAvatarTask(PluginCallbackContext curCallbackContext, File file, String url, String name) {
            this.curCallbackContext = curCallbackContext;
            this.file = file;
            this.url = url;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showLoading("头像上传中...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                MultipartBuilder multipartBuilder = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart(name, "avatar.jpg",
                                RequestBody.create(OKHttpProvider.MEDIA_TYPE_JPG, file));
                Request request = new Request.Builder()
                        .url(url)
                        .post(multipartBuilder.build())
                        .build();
                // Runs synchronously on the pool thread; any failure, including a reply body that
                // is not a JSON object, lands in the catch and is reported with code "1" and the
                // exception message.
                Response response = OKHttpProvider.getInstance().newCall(request).execute();
                String responseStr = response.body().string();
                if (Config.DEBUG) {
                    L.i(TAG, "doInBackground responseStr=", responseStr);
                }
                JSONObject responseJson = new JSONObject(responseStr);
                curCallbackContext.success("0", "success", responseJson);
            } catch (Exception e) {
                e.printStackTrace();
                curCallbackContext.success("1", e.getMessage(), null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground returns, so the loading indicator from
            // onPreExecute is hidden after both success and failure.
            activity.hideLoading();
        }
    }
}
