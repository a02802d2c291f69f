// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
// Rows come from the template registered for the content class (RongIM.registerMessageTemplate), else plain text.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

public class MessageListAdapter extends BaseAdapter<UIMessage> {

    public MessageListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        return RongIM.getInstance().getMessageTemplateTypes().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int index = RongIM.getInstance().getMessageTemplateTypes().indexOf(getItem(position).getContent().getClass());
        return index < 0 ? getViewTypeCount() - 1 : index;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        IContainerItemProvider.MessageProvider provider = providerOf(getItem(position));
        if (provider != null) {
            return provider.newView(context, group);
        }
        TextView text = new TextView(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        return text;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindView(View v, int position, UIMessage data) {
        IContainerItemProvider.MessageProvider provider = providerOf(data);
        if (provider != null) {
            provider.bindView(v, position, data.getContent(), data);
        } else {
            ((TextView) v).setText(IContainerItemProvider.summaryOf(data.getContent()));
        }
    }

    /** Stand-in plumbing: the template drawing this message, or null for plain text. */
    public IContainerItemProvider.MessageProvider providerOf(UIMessage data) {
        return RongIM.getInstance().getMessageTemplate(data.getContent().getClass());
    }
}
