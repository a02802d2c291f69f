package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;
import android.widget.CheckBox;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class PrescribeSelectAdapter extends BaseQuickAdapter<PrescriptionModel, StdpViewHolder> {
    public PrescribeSelectAdapter(@Nullable List<PrescriptionModel> data) {
        super(R.layout.item_prescribe_select, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, PrescriptionModel item) {
        helper.setText(R.id.item_prescribe_name, item.getName());

        CheckBox checkBox = helper.getView(R.id.item_prescribe_select);
        helper.setVisible(R.id.item_prescribe_line, helper.getAdapterPosition() != getItemCount() - 1);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.setSelect(isChecked);
        });
        checkBox.setChecked(item.isSelect());
    }
}
