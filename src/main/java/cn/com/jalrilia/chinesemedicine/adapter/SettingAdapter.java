package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.SettingModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class SettingAdapter extends BaseQuickAdapter<SettingModel, StdpViewHolder> {
    public SettingAdapter(@Nullable List<SettingModel> data) {
        super(R.layout.item_setting, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, SettingModel item) {
        helper.setText(R.id.item_setting_tv_title, item.title);
        helper.setText(R.id.item_setting_tv_value, item.value);
    }
}
