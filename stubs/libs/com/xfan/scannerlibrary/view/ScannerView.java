// Stand-in for the xfan scanner library's camera preview: no camera here, so it never opens one and never decodes a frame.
package com.xfan.scannerlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScannerView extends FrameLayout {
    private OnScanResultListener listener;

    public interface OnScanResultListener {
        void onScanResult(String content);
    }

    public interface OnCameraListener {
        void onCameraOpened(boolean opened);
    }

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScanResultListener(OnScanResultListener listener) {
        this.listener = listener;
    }

    public void handleCamera(int cameraId, OnCameraListener callback) {
        callback.onCameraOpened(false);
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void releaseCamera() {
    }
}
