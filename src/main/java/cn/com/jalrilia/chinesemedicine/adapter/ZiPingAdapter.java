package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class ZiPingAdapter extends BaseQuickAdapter<String, StdpViewHolder> {
    public ZiPingAdapter(@Nullable List<String> data) {
        super(R.layout.item_ziping, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, String item) {
        helper.setText(R.id.item_ziping_name, item);
    }
}
