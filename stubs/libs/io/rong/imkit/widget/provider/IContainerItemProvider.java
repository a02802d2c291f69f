// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.nio.charset.StandardCharsets;

public interface IContainerItemProvider {

    abstract class MessageProvider<T extends MessageContent> {
        public abstract View newView(Context context, ViewGroup group);

        public abstract void bindView(View v, int position, T content, UIMessage message);

        public abstract Spannable getContentSummary(T data);

        public abstract void onItemClick(View v, int position, T content, UIMessage message);
    }

    /** Stand-in plumbing: the one-line text of a content, through its registered template when there is one. */
    @SuppressWarnings("unchecked")
    static CharSequence summaryOf(MessageContent content) {
        MessageProvider provider = RongIM.getInstance().getMessageTemplate(content.getClass());
        if (provider != null) {
            return provider.getContentSummary(content);
        }
        if (content instanceof ImageMessage) {
            return "[图片]";
        }
        if (content instanceof TextMessage) {
            return ((TextMessage) content).getContent();
        }
        byte[] data = content.encode();
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
