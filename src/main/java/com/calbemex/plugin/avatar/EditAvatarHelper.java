/*
 * Recognizes avatar-edit requests in file-chooser accept types, reads an optional target size from
 * them and starts the crop flow. A type such as "lab/avatar_300_200" is matched, the text after
 * the marker is parsed into width and height (512 each by default), and showDlg offers camera,
 * gallery or cancel. Picking camera or gallery creates a helper, hands it to Callback.onConfirm
 * and opens SimpleCropImageActivity writing to a fixed temp file. The owner must pass the later
 * activity result to that helper's onActivityResult, which turns it into onCancel or onResult.
 */
package com.calbemex.plugin.avatar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebChromeClient;

import com.github.yinhangfeng.simplecrop.SimpleCropImageActivity;
import com.calbemex.lab.ActivityRequestCode;
import com.calbemex.lab.util.L;

import java.io.File;

public class EditAvatarHelper {

    private static final String TAG = "EditAvatarHelper";

    private static final int DEFAULT_AVATAR_SIZE = 512;

    /**
     * 图片相对 /sdcard/Android/data/包名/files/temp/
     */
    private static final String RESULT_IMAGE_NAME = "lab_avatar_edit_temp_file.jpg";

    /**
     * Both markers have the same length, which requestEditAvatar relies on when it skips past
     * either one using AVATAR_EDIT_ACCEPT_TYPE.length().
     */
    public static final String AVATAR_EDIT_ACCEPT_TYPE = "lab/avatar";
    public static final String AVATAR_EDIT_ACCEPT_TYPE_UPPER = "LAB/AVATAR";

    /**
     * 判断提交是否是头像编辑
     */
    public static boolean isEditAvatarRequest(String acceptType) {
        // 同时存在lab/avatar 和 LAB/AVATAR是可以的
        return !TextUtils.isEmpty(acceptType) &&
                (acceptType.contains(AVATAR_EDIT_ACCEPT_TYPE)
                || acceptType.contains(AVATAR_EDIT_ACCEPT_TYPE_UPPER));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isEditAvatarRequest(WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes != null && acceptTypes.length != 0) {
            for (String acceptType : acceptTypes) {
                // Here only a prefix match counts, whereas the String overload accepts the marker
                // anywhere in the comma-separated text.
                if (acceptType.startsWith(AVATAR_EDIT_ACCEPT_TYPE)
                        || acceptType.startsWith(AVATAR_EDIT_ACCEPT_TYPE_UPPER)) {
                    // 前缀不能有别的东西 顶多加后缀如：_100_100
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 根据配置启动编辑头像活动
     *
     * @return 是否启动编辑头像的活动
     */
    public static boolean requestEditAvatar(String acceptType, Activity activity, Callback callback) {
        if (!TextUtils.isEmpty(acceptType)) {
            // The lower-case marker is searched first and the upper-case one only if it is absent;
            // mixed case such as "Lab/Avatar" matches neither.
            int index = acceptType.indexOf(AVATAR_EDIT_ACCEPT_TYPE);
            if (index < 0) {
                index = acceptType.indexOf(AVATAR_EDIT_ACCEPT_TYPE_UPPER);
            }
            if (index >= 0) {
                // 找到lab/avatar 头像编辑

                index += AVATAR_EDIT_ACCEPT_TYPE.length();
                int endIndex = acceptType.indexOf(',', index);
                if (endIndex < 0) {
                    endIndex = acceptType.length();
                }

                String whStr = acceptType.substring(index, endIndex);

                requestEditAvatarInternal(whStr, activity, callback);

                return true;
            }
        }

        return false;
    }

    /**
     * 根据配置启动编辑头像活动
     *
     * @return 是否启动编辑头像的活动
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean requestEditAvatar(WebChromeClient.FileChooserParams fileChooserParams, Activity activity, Callback callback) {
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes != null && acceptTypes.length != 0) {
            String typeStr = null;
            for (String acceptType : acceptTypes) {
                if (acceptType.startsWith(AVATAR_EDIT_ACCEPT_TYPE)
                        || acceptType.startsWith(AVATAR_EDIT_ACCEPT_TYPE_UPPER)) {
                    typeStr = acceptType;
                    break;
                }
            }

            if (typeStr != null) {
                // Everything after the marker becomes the size text, e.g. "lab/avatar_100" gives
                // "_100"; no comma cut is made here.
                typeStr = typeStr.substring(AVATAR_EDIT_ACCEPT_TYPE.length());
                requestEditAvatarInternal(typeStr, activity, callback);
                return true;
            }
        }

        return false;
    }

    private static void requestEditAvatarInternal(String whStr, Activity activity, Callback callback) {
        int width;
        int height;
        if (TextUtils.isEmpty(whStr)) {
            // 默认宽高
            width = height = DEFAULT_AVATAR_SIZE;
        } else {
            // The first character is dropped as the separator; "_300_200" becomes "300_200" and
            // splits into width 300, height 200, while "_100" gives 100 by 100.
            whStr = whStr.substring(1);
            String[] whArr = whStr.split("_");
            // An empty array comes from text made only of separators, such as "__", which leaves
            // "_" after the first character is dropped.
            if (whArr.length == 0) {
                width = height = DEFAULT_AVATAR_SIZE;
            } else {
                try {
                    // Parsed values are not range-checked, so "_0_-5" passes width 0 and height -5
                    // on to showDlg; an unparsable width falls back to 512 and an unparsable
                    // height to the width.
                    width = Integer.parseInt(whArr[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    width = DEFAULT_AVATAR_SIZE;
                }

                if (whArr.length > 1) {
                    try {
                        height = Integer.parseInt(whArr[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        height = width;
                    }
                } else {
                    height = width;
                }
            }
        }

        L.i(TAG, "requestEditAvatarInternal width=", width, " height=", height);

        showDlg(activity, width, height, callback);
    }

    public static void showDlg(final Activity activity, final int width, final int height, final Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("修改头像")
                .setItems(new String[]{"拍摄照片", "从相册选择", "取消"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the item index: 0 camera, 1 gallery, 2 cancel; the crop
                                // activity receives mode 1 for camera and 2 for gallery.
                                switch (which) {
                                    case 0:
                                    case 1:
                                        EditAvatarHelper helper = new EditAvatarHelper(callback);
                                        // onConfirm runs before the crop activity starts, so the
                                        // owner can keep the helper and register for the result
                                        // before it arrives.
                                        callback.onConfirm(helper);
                                        File outFile = getTempFile(activity);
                                        // 打开头像编辑活动
                                        SimpleCropImageActivity.open(activity, ActivityRequestCode.EDIT_AVATAR_REQUEST_CODE,
                                                outFile.getAbsolutePath(), which == 0 ? 1 : 2, width, height);
                                        break;
                                    default:
                                        callback.onCancel();
                                }

                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        L.i(TAG, "onCancel");
                        callback.onCancel();
                    }
                })
                .show();
    }

    private static File getTempFile(Context context) {
        // FIXME 目前头像编辑是在同一目录中。该处应该先删除之前的历史 或者动态命名
        return new File(context.getExternalFilesDir("temp"), RESULT_IMAGE_NAME);
    }

    private Callback mCallback;

    private EditAvatarHelper(Callback callback) {
        mCallback = callback;
    }

    /**
     * 不去执行是不会有编辑结果回调的！！！
     *
     * @return 是否进行处理
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are left for other handlers and return false.
        if (requestCode != ActivityRequestCode.EDIT_AVATAR_REQUEST_CODE) {
            return false;
        }

        // Any code other than RESULT_CANCELED counts as success and data must then be non-null; a
        // missing "IMAGE_PATH" extra is reported as onResult(null, null).
        if (resultCode == Activity.RESULT_CANCELED) {
            mCallback.onCancel();
        } else {
            String path = data.getStringExtra("IMAGE_PATH");
            if (path != null) {
                File file = new File(path);
                mCallback.onResult(Uri.fromFile(file), file);
            } else {
                mCallback.onResult(null, null);
            }
        }

        return true;
    }

    /**
     * Either onCancel comes straight from the dialog, or onConfirm comes first and onCancel or
     * onResult follows only after onActivityResult is called on the helper.
     */
    public interface Callback {
        /**
         * 说明用户选择跳转编辑页面来进行编辑
         */
        void onConfirm(EditAvatarHelper helper);
        /**
         * 取消了编辑或者取消了拍照
         */
        void onCancel();
        /**
         * 保存了编辑的结果
         */
        void onResult(Uri uri, File file);
    }
}
