package cn.com.jalrilia.chinesemedicine.adapter.main;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.widget.CharAvatarView;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.TimeUtils;

import com.bumptech.glide.Glide;

import io.rong.imkit.model.UIConversation;

/**
 * Rong IM conversation list that reuses the patient message row. Each row's ViewHolder rides in
 * the view tag.
 */
public class PatientConversationListAdapter extends io.rong.imkit.widget.adapter.ConversationListAdapter {


    public PatientConversationListAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup viewGroup) {
        View view = View.inflate(viewGroup.getContext(), R.layout.item_patient_message_list, null);
        AutoUtils.auto(view);
        // bindView reads the holder back from this tag, so every row must be created through
        // newView.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View v, int position, UIConversation data) {
        ViewHolder holder = (ViewHolder)v.getTag();
        if (data != null){
            holder.diagnose.setText(data.getConversationContent());
            holder.name.setText(StringUtils.formatStr(data.getUIConversationTitle(), 10));
            Uri uri = data.getIconUrl();
            // The icon URI can arrive as the literal text "null". That case falls back to the
            // character avatar drawn from the title, as does a missing URI.
            if (uri == null || "null".equalsIgnoreCase(uri.toString())) {
                // A recycled row may still load the icon of the conversation it showed before.
                Glide.with(v.getContext()).clear(holder.head);
                holder.head.setText(data.getUIConversationTitle());
            } else {
                Glide.with(v.getContext()).load(uri).into(holder.head);
            }

            int msgNum = data.getUnReadMessageCount();
            // Both branches set visibility because rows are recycled. A stale badge would
            // otherwise survive when the unread count drops to zero or below.
            if (msgNum > 0){
                holder.msg.setVisibility(View.VISIBLE);
                holder.msg.setText(msgNum + "");
            }else {
                holder.msg.setVisibility(View.GONE);
            }

            holder.time.setText(TimeUtils.getFriendlyTimeSpanByNow(data.getUIConversationTime()));
        }
    }



    static class ViewHolder{
        TextView name, diagnose, time, msg;
        CharAvatarView head;

        ViewHolder(View view){
            diagnose = (TextView) view.findViewById(R.id.item_patient_message_list_diagnose);
            name = (TextView) view.findViewById(R.id.item_patient_message_list_name);
            head = (CharAvatarView) view.findViewById(R.id.item_patient_message_list_head);
            time = (TextView) view.findViewById(R.id.item_patient_message_list_time);
            msg = (TextView) view.findViewById(R.id.item_patient_message_list_msg);
        }
    }
}
