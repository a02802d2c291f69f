// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
// The input area under a conversation: a "+" toggle and a board with one titled button per plugin.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class RongExtension extends LinearLayout {
    private ConversationFragment fragment;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private final LinearLayout pluginBoard;
    private IPluginModule pendingPlugin;
    private int pendingRequestCode;

    public RongExtension(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pluginBoard = new LinearLayout(context);
        pluginBoard.setVisibility(GONE);
        Button toggle = new Button(context);
        toggle.setText("+");
        toggle.setContentDescription("plugins");
        toggle.setOnClickListener(v -> fragment.onPluginToggleClick(v, pluginBoard));
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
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

    public View getPluginBoard() {
        return pluginBoard;
    }

    public String getTargetId() {
        return targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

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
