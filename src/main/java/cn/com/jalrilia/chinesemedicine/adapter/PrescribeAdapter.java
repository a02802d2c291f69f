package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class PrescribeAdapter extends BaseQuickAdapter<PrescriptionModel, StdpViewHolder> {
    public PrescribeAdapter(@Nullable List<PrescriptionModel> data) {
        super(R.layout.item_prescribe, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, PrescriptionModel item) {
        helper.setText(R.id.item_prescribe_name, StringUtils.formatStr(item.getName(), 10));
    }
}
