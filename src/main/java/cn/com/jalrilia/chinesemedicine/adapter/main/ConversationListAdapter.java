/*
 * Binds a list of plain strings to conversation rows in a BaseQuickAdapter: it fills the name text
 * and the character avatar from the same string and hides the row's checkbox, and the nested
 * ViewHolder type is the holder created for each row.
 */
package cn.com.jalrilia.chinesemedicine.adapter.main;

import android.support.annotation.Nullable;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.widget.CharAvatarView;
import cn.com.jalrilia.libray.utils.AutoUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * Each string is both the row name and the text the character avatar is built from. The row layout
 * is shared with PatientConversationListAdapter.
 */
public class ConversationListAdapter extends BaseQuickAdapter<String, ConversationListAdapter.ViewHolder> {

    public ConversationListAdapter(@Nullable List<String> data) {
        super(R.layout.item_patient_message_list, data);
    }

    @Override
    protected void convert(ViewHolder holder, String item) {
        holder.setText(R.id.item_patient_message_list_name, item);
        ((CharAvatarView)holder.getView(R.id.item_patient_message_list_head)).setText(item);
        // Passing false to setGone hides the selection checkbox that the shared row layout
        // carries.
        holder.setGone(R.id.item_patient_message_list_cb_select, false);
    }

    static class ViewHolder extends BaseViewHolder{

        public ViewHolder(View view) {
            super(view);
            // AutoUtils.auto runs once per inflated row, when the holder is built, not on every
            // bind.
            AutoUtils.auto(view);
        }
    }
}
