/*
 * Renders a list of GroupModel entries in a RecyclerView, one item_copy_party_group row per group,
 * showing only the group's name.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class CopyPartyAdapter extends BaseQuickAdapter<GroupModel, StdpViewHolder> {
    public CopyPartyAdapter(@Nullable List<GroupModel> data) {
        super(R.layout.item_copy_party_group, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, GroupModel item) {
        // The name is set as given, without going through StringUtils.formatStr as the expandable
        // group adapters do.
        helper.setText(R.id.item_patient_group_name, item.getName());
    }
}
