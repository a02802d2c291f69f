/*
 * Renders HintMessage items in the chat list as a centered line of text with no portrait. newView
 * inflates item_hint_message once and stores a ViewHolder holding its TextView as the view's tag;
 * bindView, called each time the view is reused, reads that tag and sets the message content.
 */
package cn.com.jalrilia.chinesemedicine.rongim.message;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.libray.utils.AutoUtils;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = HintMessage.class, showPortrait = false, centerInHorizontal = true)
public class HintItemProvider extends IContainerItemProvider.MessageProvider<HintMessage> {

    static class ViewHolder {
        private TextView message;
    }

    @Override
    public void bindView(View view, int position, HintMessage hintMessage, UIMessage uiMessage) {
        // The cast relies on the view having come from newView, which is where this tag is set.
        HintItemProvider.ViewHolder viewHolder = (HintItemProvider.ViewHolder) view.getTag();
        viewHolder.message.setText(hintMessage.getContent());
    }

    @Override
    public Spannable getContentSummary(HintMessage hintMessage) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, HintMessage hintMessage, UIMessage uiMessage) {

    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        // Inflated with no parent, so the root's layout params are not resolved against the list
        // container.
        View view = LayoutInflater.from(context).inflate(R.layout.item_hint_message, null);
        HintItemProvider.ViewHolder holder = new HintItemProvider.ViewHolder();
        holder.message = (TextView) view.findViewById(R.id.item_hint_message_content);
        view.setTag(holder);
        AutoUtils.auto(view);
        return view;
    }
}
