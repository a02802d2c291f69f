/*
 * Binds a list of TagModel entries into RecyclerView rows through BaseQuickAdapter and the shared
 * StdpViewHolder, with one item_add_prescribe_tag row per tag.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class AddPrescribeTagAdapter extends BaseQuickAdapter<TagModel, StdpViewHolder> {
    public AddPrescribeTagAdapter(@Nullable List<TagModel> data) {
        super(R.layout.item_add_prescribe_tag, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, TagModel item) {
        // Only the tag name is bound, and this adapter registers no click handlers for the row.
        helper.setText(R.id.item_add_prescribe_tag, item.getName());
    }
}
