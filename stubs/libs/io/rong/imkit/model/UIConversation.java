// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
package io.rong.imkit.model;

import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class UIConversation {
    private final Conversation conversation;
    private final Spannable content;

    private UIConversation(Conversation conversation) {
        this.conversation = conversation;
        Message latest = conversation.getLatestMessage();
        CharSequence summary = latest == null ? null : IContainerItemProvider.summaryOf(latest.getContent());
        content = new SpannableString(summary == null ? "" : summary);
    }

    public static UIConversation obtain(Conversation conversation) {
        return new UIConversation(conversation);
    }

    public Conversation.ConversationType getConversationType() {
        return conversation.getConversationType();
    }

    public String getConversationTargetId() {
        return conversation.getTargetId();
    }

    public Spannable getConversationContent() {
        return content;
    }

    public String getUIConversationTitle() {
        return conversation.getConversationTitle();
    }

    public Uri getIconUrl() {
        return conversation.getPortraitUrl() == null ? null : Uri.parse(conversation.getPortraitUrl());
    }

    public int getUnReadMessageCount() {
        return conversation.getUnreadMessageCount();
    }

    public long getUIConversationTime() {
        Message latest = conversation.getLatestMessage();
        return latest == null ? 0 : latest.getSentTime();
    }
}
