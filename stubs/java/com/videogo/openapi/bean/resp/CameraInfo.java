// Stand-in for the Ezviz SDK's CameraInfo: one camera as the cloud describes it; not the vendor's code.
package com.videogo.openapi.bean.resp;

public class CameraInfo {

    private final String cameraId;
    private final String deviceSerial;
    /** 1 online, anything else offline. */
    private final int status;

    public CameraInfo(String cameraId, String deviceSerial, int status) {
        this.cameraId = cameraId;
        this.deviceSerial = deviceSerial;
        this.status = status;
    }

    public String getCameraId() {
        return cameraId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public int getStatus() {
        return status;
    }
}
