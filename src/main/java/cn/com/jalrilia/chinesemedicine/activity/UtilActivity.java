/*
 * Shows a toolbox of three tappable entries and routes each tap through onClick by view id. One
 * entry opens ZiPingActivity, one opens PrescribeActivity, and the record entry only shows a
 * toast. initView binds the views and registers this activity as their shared click listener.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

public class UtilActivity extends StdpActvity implements View.OnClickListener {

    private View mUtilVZiping;
    private View mUtilVChufang;
    private View mUtilVRecord;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {

    }

    @Override
    protected void initView() {
        mUtilVZiping = findViewById(R.id.util_v_ziping);
        mUtilVChufang = findViewById(R.id.util_v_chufang);
        mUtilVRecord = findViewById(R.id.util_v_record);
        mUtilVChufang.setOnClickListener(this);
        mUtilVZiping.setOnClickListener(this);
        mUtilVRecord.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_util;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return "工具箱";
    }

    @Override
    public void onClick(View v) {
        // Only the three views registered in initView reach this method; any other id would match
        // no case and do nothing.
        switch (v.getId()) {
            case R.id.util_v_ziping: {
                ActivityUtils.startActivity(ZiPingActivity.class);
                break;
            }
            case R.id.util_v_chufang: {
                ActivityUtils.startActivity(PrescribeActivity.class);
                break;
            }
            case R.id.util_v_record: {
                ToastUtils.showShort("尚未开放");
                break;
            }

        }
    }
}
