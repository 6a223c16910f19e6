/*
 * Caches camera info per device serial for the whole process and fetches missing entries from
 * EzvizAPI on an AsyncTask. On a cache hit the callback is answered at once and null is returned.
 * On a miss a task starts and a CameraInfoCall is returned that can detach the callback. Only
 * results with status 1 are cached; failures reach the same callback with a null CameraInfo and
 * the exception message.
 */
package com.calbemex.labezviz;

import android.os.AsyncTask;

import com.calbemex.lab.util.L;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.resp.CameraInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CameraInfoManager {

    private static final String TAG = "CameraInfoManager";
    /**
     * doInBackground also locks on this map, so fetches run one at a time.
     */
    private final static Map<String, CameraInfo> cameraInfoCache = Collections.synchronizedMap(new HashMap<String, CameraInfo>());

    public static CameraInfoCall getCameraInfo(String deviceSerial, Callback callback) {
        CameraInfo cameraInfo = cameraInfoCache.get(deviceSerial);
        CameraInfoCall call = null;
        if (cameraInfo != null) {
            // The callback runs on the caller's thread before this method returns, with a null
            // message.
            callback.onGetCameraInfoSuccess(cameraInfo, deviceSerial, null);
        } else {
            GetCameraInfoTask task = new GetCameraInfoTask(callback, deviceSerial);
            task.execute();
            call = new CameraInfoCall(task);
        }
        return call;
    }

    public interface Callback {
        void onGetCameraInfoSuccess(CameraInfo cameraInfo, String deviceSerial, String msg);
    }

    private static class GetCameraInfoTask extends AsyncTask<Void, Void, CameraInfo> {
        private Callback callback;
        private String deviceSerial;
        private String msg;

        public GetCameraInfoTask(Callback callback, String deviceSerial) {
            this.callback = callback;
            this.deviceSerial = deviceSerial;
        }

        @Override
        protected CameraInfo doInBackground(Void... params) {
            synchronized (cameraInfoCache) {
                // A second task for the same serial finds the entry cached by the first and skips
                // the fetch.
                CameraInfo cameraInfo = cameraInfoCache.get(deviceSerial);
                if (cameraInfo == null) {
                    try {
                        cameraInfo = EzvizAPI.getInstance().getCameraInfo(1, deviceSerial);
                        // A result with any other status is still returned, but it is fetched
                        // again next time.
                        if (cameraInfo.getStatus() == 1) {
                            cameraInfoCache.put(deviceSerial, cameraInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = e.getMessage();
                        cameraInfo = null;
                    }
                }
                return cameraInfo;
            }
        }

        @Override
        protected void onPostExecute(CameraInfo cameraInfo) {
            if (callback != null) {
                callback.onGetCameraInfoSuccess(cameraInfo, deviceSerial, msg);
                // Cleared so the callback fires at most once.
                callback = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            L.i(TAG, "onCancelled");
            callback = null;
        }

        public void cancelTask() {
            // The fetch is not interrupted and may still fill the cache. Nulling the callback
            // makes sure no result is delivered.
            cancel(false);
            callback = null;
        }
    }


    public static class CameraInfoCall {

        private GetCameraInfoTask task;

        public CameraInfoCall(GetCameraInfoTask task) {
            this.task = task;
        }

        public void cancel() {
            if (task != null) {
                task.cancelTask();
            }
        }
    }

}
