// Stand-in for the xfan scanner library: picks the back camera's id (0 when there is none).
package com.xfan.scannerlibrary.utils;

import android.hardware.Camera;

public class CameraUtil {

    public static int getDefaultCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }
}
