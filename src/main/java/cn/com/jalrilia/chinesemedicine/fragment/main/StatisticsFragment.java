/*
 * Shows a statistics screen with four entries and loads no data. Each entry's click shows the same
 * toast saying the feature is still under development. The fragment itself is the click listener
 * and picks the entry by view id.
 */
package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.os.Bundle;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.BaseStdpFragment;
import cn.com.jalrilia.libray.utils.ToastUtils;

/**
 * Description :
 * 统计
 */
public class StatisticsFragment extends BaseStdpFragment implements View.OnClickListener {


    private View mStatisticsIvRecord;
    private View mStatisticsIvDisease;
    private View mStatisticsIvGood;
    private View mStatisticsIvPrescribe;

    public static StatisticsFragment newInstance() {

        Bundle args = new Bundle();
        StatisticsFragment fragment = new StatisticsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_statistics;
    }

    @Override
    protected String setTitle() {
        return "统计";
    }

    @Override
    protected void initView() {
        mStatisticsIvRecord = findViewById(R.id.statistics_iv_record);
        mStatisticsIvDisease = findViewById(R.id.statistics_iv_disease);
        mStatisticsIvGood = findViewById(R.id.statistics_iv_good);
        mStatisticsIvPrescribe = findViewById(R.id.statistics_iv_prescribe);
        // All four views share this fragment's onClick, which sorts them by id.
        mStatisticsIvRecord.setOnClickListener(this);
        mStatisticsIvDisease.setOnClickListener(this);
        mStatisticsIvGood.setOnClickListener(this);
        mStatisticsIvPrescribe.setOnClickListener(this);
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // mLeftIv comes from the base fragment and is hidden on this screen.
        mLeftIv.setVisibility(View.GONE);
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onClick(View v) {
        // All four ids fall through to the same toast; clicks from any other view do nothing.
        switch (v.getId()) {
            //病历
            case R.id.statistics_iv_record:
            case R.id.statistics_iv_disease:
            case R.id.statistics_iv_good:
            case R.id.statistics_iv_prescribe:
                ToastUtils.showShort("攻城狮正在努力开发中");
                break;
            default:
                break;
        }
    }

}
