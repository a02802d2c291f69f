// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.UIConversation;

/**
 * Draws each row as one text line; the real adapter also shows portrait and time.
 */
public class ConversationListAdapter extends BaseAdapter<UIConversation> {

    public ConversationListAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        return new TextView(group.getContext());
    }

    @Override
    protected void bindView(View v, int position, UIConversation data) {
        ((TextView) v).setText(data.getUIConversationTitle() + "  " + data.getConversationContent()
                + (data.getUnReadMessageCount() > 0 ? "  (" + data.getUnReadMessageCount() + ")" : ""));
    }
}
