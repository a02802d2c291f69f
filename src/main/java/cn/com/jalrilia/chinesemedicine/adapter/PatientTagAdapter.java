package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class PatientTagAdapter extends BaseQuickAdapter<TagModel, StdpViewHolder> {
    public PatientTagAdapter(@Nullable List<TagModel> data) {
        super(R.layout.item_tag, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, TagModel item) {
        helper.setText(R.id.tag,item.getName());
    }
}
