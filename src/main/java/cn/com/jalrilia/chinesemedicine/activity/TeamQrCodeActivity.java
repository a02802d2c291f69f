/*
 * Shows a team's QR code image and name, both read from the GroupModel passed in the launching
 * intent under "team". initView binds the two views, and onAfterView fills them, so it needs them
 * bound first.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.StringUtils;

public class TeamQrCodeActivity extends StdpActvity{
    private ImageView teamQrcodeIvQrcode;
    private TextView teamQrcodeName;
    private GroupModel groupModel;
    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // If the intent has no extras, or no "team" entry, this line or the next throws a
        // NullPointerException.
        groupModel = (GroupModel) getIntent().getExtras().getSerializable("team");
        GlideApp.with(this).load(groupModel.getQr_code()).into(teamQrcodeIvQrcode);
        teamQrcodeName.setText(StringUtils.formatStr(groupModel.getName(),10));

    }

    @Override
    protected void initView() {
        teamQrcodeName = findViewById(R.id.team_qrcode_name);
        teamQrcodeIvQrcode = findViewById(R.id.team_qrcode_iv_qrcode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_team_qrcode;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return "群二维码";
    }
}
