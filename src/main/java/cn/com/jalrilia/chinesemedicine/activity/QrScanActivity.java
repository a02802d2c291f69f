/*
 * Reads QR codes from the live camera or from a gallery image and opens the screen the code points
 * to. Only content starting with Api.HOST is followed: its type query parameter selects a doctor
 * page (1) or a team page (2), and its id is passed along. The camera is opened and scanning
 * started in onResume, stopped in onPause and released in onDestroy. Picking an image goes through
 * a storage permission check, the system picker, a MediaStore path lookup and a background decode,
 * and the result is routed on the UI thread.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.xfan.scannerlibrary.codec.ScanResult;
import com.xfan.scannerlibrary.utils.CameraUtil;
import com.xfan.scannerlibrary.view.QrcodeFinderView;
import com.xfan.scannerlibrary.view.ScannerView;

public class QrScanActivity extends StdpActvity implements View.OnClickListener {

    /**
     * Matched only in onRequestPermissionsResult, while PICK_IMAGE_REQUEST_CODE is matched only in
     * onActivityResult, so the two equal values are never compared against each other.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    private static final int PICK_IMAGE_REQUEST_CODE = 1;

    private ScannerView mScannerView;
    private QrcodeFinderView mFinderView;
    private AppBarLayout mLayoutAppbar;
    private MJTextView mScanTvLocal;

    @Override
    protected String setTitle() {
        return "扫一扫";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scanner;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // Recolours the base class's app bar, title and back icon for this screen: a transparent
        // bar with white text and a white back drawable.
        mLayoutAppbar.setBackgroundColor(Color.TRANSPARENT);
        mTitleTv.setTextColor(Color.WHITE);
        mLeftIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_white_back));
        // The listener calls startScan again on every path that does not open another screen, so a
        // rejected or unknown code leaves the camera decoding.
        mScannerView.setOnScanResultListener((content) -> {
            if (content.startsWith(Api.HOST)) {

                Uri uri = Uri.parse(content);
                // Example: content made of Api.HOST plus a path ending in ?type=2&id=7 has type
                // "2" and id "7", so it opens TeamScanResultActivity with team_id "7" and qrcode
                // true. A missing type gives null, which matches neither literal and falls through
                // to restarting the scan.
                String type = uri.getQueryParameter("type");
                if ("1".equals(type)) {//type=1,社区扫提跳转到对应的医生详情界面
                    Bundle bundle = new Bundle();
                    String doctor_id = Uri.parse(content).getQueryParameter("id");
                    bundle.putString("doctor_id", doctor_id);
                    ActivityUtils.startActivity(bundle, DoctorInfoActivity.class);
                } else if ("2".equals(type)) {//type=2，邀请扫码则跳转到对应的团队详情界面
                    String team_id = Uri.parse(content).getQueryParameter("id");
                    Bundle bundle = new Bundle();
                    bundle.putString("team_id", team_id);
                    bundle.putBoolean("qrcode", true);
                    ActivityUtils.startActivity(bundle, TeamScanResultActivity.class);
                } else {
                    mScannerView.startScan();
                }
            } else {
                // For content outside the host, empty text is reported as an invalid code and any
                // other text as an unsupported external link.
                if (StringUtils.isEmpty(content)) {
                    ToastUtils.showShort("无效的二维码");
                } else {
                    ToastUtils.showShort("不支持打开外部链接");
                }
                mScannerView.startScan();
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens only if the first, and only, requested permission was granted; a denial
        // or an empty result array leaves the screen unchanged.
        if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri selectedImage = data.getData();
                // The picked content Uri is turned into a file path through the MediaStore DATA
                // column, since syncLocalQrCode is given a path string.
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePathColumns, null,
                        null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                String picturePath = c.getString(columnIndex);
                c.close();
                // The image is decoded on a new thread so the UI thread stays free; runOnUiThread
                // brings the result back before toasts, the scanner view and activity starts are
                // touched.
                new Thread(() -> {
                    ScanResult result = mFinderView.syncLocalQrCode(picturePath);
                    runOnUiThread(() -> {
                        String content = result.content;
                        // Routes like the live scanner, except that a host link with any other
                        // type does nothing here instead of restarting the scan.
                        if (content.startsWith(Api.HOST)) {
                            Uri uri = Uri.parse(content);
                            String type = uri.getQueryParameter("type");
                            if ("1".equals(type)) {
                                Bundle bundle = new Bundle();
                                String doctor_id = Uri.parse(content).getQueryParameter("id");
                                bundle.putString("doctor_id", doctor_id);
                                ActivityUtils.startActivity(bundle, DoctorInfoActivity.class);
                            } else if ("2".equals(type)) {
                                String team_id = Uri.parse(content).getQueryParameter("id");
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("qrcode", true);
                                bundle.putString("team_id", team_id);
                                ActivityUtils.startActivity(bundle, TeamScanResultActivity.class);
                            }
                        } else {
                            if (StringUtils.isEmpty(content)) {
                                ToastUtils.showShort("无效的二维码");
                            } else {
                                ToastUtils.showShort("不支持打开外部链接");
                            }
                            mScannerView.startScan();
                        }
                    });
                }).start();
            }
        }
    }

    @Override
    protected void initView() {
        mScannerView = findViewById(R.id.scanner_view);
        mFinderView = findViewById(R.id.finder_view);
        mLayoutAppbar = findViewById(R.id.layout_appbar);
        mScanTvLocal = findViewById(R.id.scan_tv_local);
        mScanTvLocal.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the gallery picker or another screen reopens
        // the camera and starts scanning again.
        handleCameraAndPreview();
        System.out.println("onResume");
    }

    private void handleCameraAndPreview() {
        // Uses the default camera id; scanning starts only when the callback reports true.
        mScannerView.handleCamera(CameraUtil.getDefaultCameraId(), (result) -> {
            if (result) {
                mScannerView.startScan();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("OnPause");
        // Pairs with the restart in onResume; the camera itself is released only in onDestroy.
        mScannerView.stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScannerView.releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_tv_local) {
            // With the permission already held, the picker opens at once. Otherwise the answer
            // arrives in onRequestPermissionsResult, which opens the picker if the permission is
            // granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

}
