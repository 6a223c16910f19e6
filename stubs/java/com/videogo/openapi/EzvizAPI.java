// Stand-in for the Ezviz SDK's EzvizAPI: the camera cloud, which knows a camera for any non-empty
// serial and reports it online; not the vendor's code.
package com.videogo.openapi;

import android.text.TextUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.resp.CameraInfo;

public class EzvizAPI {

    private static EzvizAPI sInstance;

    private volatile String accessToken;

    public static synchronized EzvizAPI getInstance() {
        if (sInstance == null) {
            sInstance = new EzvizAPI();
        }
        return sInstance;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Answers on the calling thread. The camera id is the serial and the channel joined by "-",
     * e.g. "C123-1"; an empty serial throws.
     */
    public CameraInfo getCameraInfo(int channelNo, String deviceSerial) throws BaseException {
        if (TextUtils.isEmpty(deviceSerial)) {
            throw new BaseException("设备序列号不能为空");
        }
        return new CameraInfo(deviceSerial + "-" + channelNo, deviceSerial, 1);
    }
}
