// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
// The input area under a conversation: a text field with its 发送 button, a "+" toggle and a board with one titled
// button per plugin. 发送 sends the field's text as a TextMessage into the conversation and clears the field.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.List;

public class RongExtension extends LinearLayout {
    private ConversationFragment fragment;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private final LinearLayout pluginBoard;
    private final EditText input;
    private IPluginModule pendingPlugin;
    private int pendingRequestCode;

    public RongExtension(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pluginBoard = new LinearLayout(context);
        pluginBoard.setVisibility(GONE);
        LinearLayout bar = new LinearLayout(context);
        input = new EditText(context);
        input.setHint("输入消息");
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> sendText());
        bar.addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        Button toggle = new Button(context);
        toggle.setText("+");
        toggle.setContentDescription("plugins");
        toggle.setOnClickListener(v -> fragment.onPluginToggleClick(v, pluginBoard));
        bar.addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(pluginBoard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Stand-in plumbing: ConversationFragment binds the extension to its conversation. */
    public void setConversation(ConversationFragment fragment, Conversation.ConversationType type, String targetId) {
        this.fragment = fragment;
        this.conversationType = type;
        this.targetId = targetId;
        pluginBoard.removeAllViews();
        List<IPluginModule> plugins = RongExtensionManager.getInstance().getPluginModules(type);
        for (final IPluginModule plugin : plugins) {
            TextView item = new TextView(getContext());
            item.setText(plugin.obtainTitle(getContext()));
            item.setGravity(Gravity.CENTER);
            item.setCompoundDrawablesWithIntrinsicBounds(null, plugin.obtainDrawable(getContext()), null, null);
            item.setOnClickListener(v -> plugin.onClick(fragment, this));
            pluginBoard.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void sendText() {
        String text = input.getText().toString();
        if (text.trim().isEmpty()) {
            return;
        }
        RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, TextMessage.obtain(text)), null, null,
                new IRongCallback.ISendMessageCallback() {
                    public void onAttached(Message message) { }

                    public void onSuccess(Message message) { }

                    public void onError(Message message, RongIMClient.ErrorCode errorCode) { }
                });
        input.setText("");
    }

    public View getPluginBoard() {
        return pluginBoard;
    }

    public String getTargetId() {
        return targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    /**
     * The real SDK throws on request codes above 255 and packs the plugin's position into the code
     * it starts the activity with; this stub passes the code on unchanged and remembers only the
     * most recent plugin.
     */
    public void startActivityForPluginResult(Intent intent, int requestCode, IPluginModule plugin) {
        pendingPlugin = plugin;
        pendingRequestCode = requestCode;
        fragment.startActivityForResult(intent, requestCode);
    }

    /** Stand-in plumbing: hands a result back to the plugin that asked for it, with its own request code. */
    public boolean onActivityPluginResult(int requestCode, int resultCode, Intent data) {
        if (pendingPlugin == null || requestCode != (pendingRequestCode & 0xffff)) {
            return false;
        }
        IPluginModule plugin = pendingPlugin;
        pendingPlugin = null;
        plugin.onActivityResult(pendingRequestCode, resultCode, data);
        return true;
    }
}
