/*
 * Shows the doctor held in StdpApplication.doctorModel, with name, title, avatar and one of two QR
 * code images, all loaded with Glide. initView binds the views and the switch listener,
 * onAfterView fills them, and onClick swaps the QR image between the two codes. The switch label's
 * own text acts as the toggle state, so no separate flag is kept.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;

import com.makeramen.roundedimageview.RoundedImageView;

public class QrCodeActivity extends StdpActvity implements View.OnClickListener {

    private TextView mQrcodeTvTitle;
    private TextView mQrcodeTvName;
    private RoundedImageView mQrcodeIvHead;
    private RoundedImageView mQrcodeIvCode;
    private TextView mQrcodeTvHint;
    private MJTextView mQrcodeTvSwitch;

    /**
     * Set once in onAfterView and read again on every switch tap, so it must already be non-null
     * before the first tap.
     */
    private DoctorModel doctorModel;

    @Override
    protected String setTitle() {
        return "我的二维码";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode;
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
        // Uses the view fields bound in initView, so those must already be set when this runs; the
        // first code shown is getWe_qr_code.
        doctorModel = StdpApplication.doctorModel;
        mQrcodeTvName.setText(doctorModel.getName());
        mQrcodeTvTitle.setText(doctorModel.getTitle());
        GlideApp.with(this).load(doctorModel.getWe_qr_code()).into(mQrcodeIvCode);
        GlideApp.with(this).load(doctorModel.getAvatar()).into(mQrcodeIvHead);
    }

    @Override
    protected void initView() {
        mQrcodeIvHead = findViewById(R.id.qrcode_iv_head);
        mQrcodeTvName = findViewById(R.id.qrcode_tv_name);
        mQrcodeTvTitle = findViewById(R.id.qrcode_tv_title);
        mQrcodeIvCode = findViewById(R.id.qrcode_iv_code);
        mQrcodeTvHint = findViewById(R.id.qrcode_tv_hint);
        mQrcodeTvSwitch = findViewById(R.id.qrcode_tv_switch);
        mQrcodeTvSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qrcode_tv_switch) {
            // The label names the code that is not on screen. When it mentions the doctor-patient
            // relationship (医患关系), a tap shows the we_qr_code image and relabels the button to
            // offer the team code. Otherwise a tap shows getQr_code with the join-team hint.
            // Changing either label string without changing this test would stop the toggle.
            if (mQrcodeTvSwitch.getText().toString().contains("医患关系")) {
                mQrcodeTvSwitch.setText("切换加入医生团队二维码");
                mQrcodeTvHint.setText("扫我建立医患关系");
                GlideApp.with(this).load(doctorModel.getWe_qr_code()).into(mQrcodeIvCode);
            } else {
                mQrcodeTvSwitch.setText("切换医患关系二维码");
                mQrcodeTvHint.setText("扫我加入医生团队");
                GlideApp.with(this).load(doctorModel.getQr_code()).into(mQrcodeIvCode);
            }
        }
    }
}
