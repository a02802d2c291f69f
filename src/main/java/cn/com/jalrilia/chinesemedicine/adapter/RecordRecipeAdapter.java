package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class RecordRecipeAdapter extends BaseQuickAdapter<PrescriptionModel, StdpViewHolder> {
    public RecordRecipeAdapter(@Nullable List<PrescriptionModel> data) {
        super(R.layout.item_record_recipe, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, PrescriptionModel item) {
        helper.setText(R.id.item_record_recipe_name, StringUtils.formatStr(item.getName(), 10));
        helper.addOnClickListener(R.id.item_record_recipe_del);
    }

}
