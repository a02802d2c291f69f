/*
 * Shows a sectioned list of tags or drugs. Header sections bind a title from the
 * item_medicinal_header layout, and the other sections bind a chip from item_medical_tag that is
 * disabled when its item is already selected. getHeaderCount counts the header rows that come
 * before a given position.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.StdpSection;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;
import cn.com.jalrilia.chinesemedicine.utils.SearchUtils;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;

import java.util.List;

public class MedicalTagAdapter<T> extends BaseSectionQuickAdapter<StdpSection<T>, StdpViewHolder> {
    public MedicalTagAdapter(@Nullable List<StdpSection<T>> data) {
        // BaseSectionQuickAdapter sends sections whose isHeader is true to convertHead with the
        // second layout, and all other sections to convert.
        super(R.layout.item_medical_tag, R.layout.item_medicinal_header, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, StdpSection<T> item) {
        if (item.t instanceof TagModel) {
            TagModel model = (TagModel) item.t;
            // The enabled state is reset on every bind, so a reused chip follows the current item
            // and a selected entry stays in place, just disabled.
            helper.getView(R.id.tag).setEnabled(!model.isSelect());
            helper.setText(R.id.tag, model.getName());
        } else if (item.t instanceof DrugsModel) {
            DrugsModel model = (DrugsModel) item.t;
            helper.getView(R.id.tag).setEnabled(!model.isSelect());
            helper.setText(R.id.tag, model.getName());
        }
    }

    /**
     * 统计 position 之前的头部数量
     *
     * @param position 截止位置（不含）
     * @return 头部数量
     */
    public int getHeaderCount(int position) {
        // For sections H, a, b, H, c and position 4, it filters indexes 0 to 3 and returns 2;
        // position must lie between 0 and the list size, or subList throws
        // IndexOutOfBoundsException.
        return SearchUtils.filter(mData.subList(0, position), section -> section.isHeader).size();
    }

    @Override
    protected void convertHead(StdpViewHolder helper, StdpSection<T> item) {
        // The header text comes from the section's header field, not from t.
        helper.setText(R.id.item_medicinal_header_tv_title, item.header);
    }
}
