/*
 * Binds IndexItem entries into item_index_rv_list rows, each showing an icon, a title and a hint
 * read straight from the item's fields.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.IndexItem;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class IndexAdapter extends BaseQuickAdapter<IndexItem, StdpViewHolder> {
    public IndexAdapter(@Nullable List<IndexItem> data) {
        super(R.layout.item_index_rv_list, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, IndexItem item) {
        // resId must name an existing drawable, or setImageResource throws when the resource is
        // looked up.
        helper.setImageResource(R.id.item_index_iv_head, item.resId);
        helper.setText(R.id.item_index_tv_title, item.name);
        helper.setText(R.id.item_index_tv_hint, item.hint);
    }
}
