/*
 * Shows sections holding either TagModel or DrugsModel items as item_medical_select_tag chips.
 * Each chip has a delete view whose taps go to the adapter's child-click listener.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.StdpSection;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class MedicalSavedTagAdapter<T> extends BaseQuickAdapter<StdpSection<T>, StdpViewHolder> {

    public MedicalSavedTagAdapter(@Nullable List<StdpSection<T>> data) {
        super(R.layout.item_medical_select_tag, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, StdpSection<T> item) {
        // The type is picked at run time with instanceof; a null t, or one of any other type,
        // leaves the text from the row's previous binding.
        if (item.t instanceof TagModel) {
            helper.setText(R.id.tag, StringUtils.formatStr(((TagModel) item.t).getName(), 5));
        } else if (item.t instanceof DrugsModel) {
            DrugsModel model = (DrugsModel) item.t;
            // Drug chips append the weight and a "g" suffix to the formatted name, so a weight of
            // 10 adds "10g".
            helper.setText(R.id.tag, StringUtils.formatStr(model.getName(), 5) + model.getWeight() + "g");

        }
        // Registering del_tag sends taps on it to BaseQuickAdapter's OnItemChildClickListener,
        // together with this row's position.
        helper.addOnClickListener(R.id.del_tag);
    }
}
