/*
 * Hooks into the IM kit's message list adapter so that conversation rows can be bound in this
 * class; binding passes straight through to the parent.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.content.Context;
import android.view.View;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;

public class ConversationAdapterEx extends MessageListAdapter {
    public ConversationAdapterEx(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View v, int position, UIMessage data) {
        // All binding is delegated to the parent unchanged, so rows look exactly as the kit draws
        // them.
        super.bindView(v, position, data);
    }
}
