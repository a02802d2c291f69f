// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
// One conversation, taken from the host Activity's rong://<pkg>/conversation/<type>?targetId=… Uri:
// its messages in a list and a RongExtension (R.id.rc_extension) with the registered plugins.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the real ConversationFragment, which inflates its layout and loads its history in pages,
 * this stub builds a plain list and extension in code. It shows every message the in-memory
 * conversation holds, and reloads all of them on each change notice and on resume.
 */
public class ConversationFragment extends Fragment {
    private Conversation.ConversationType conversationType = Conversation.ConversationType.NONE;
    private String targetId;
    private MessageListAdapter adapter;
    private ListView listView;
    private RongExtension extension;
    private final Runnable changeListener = this::refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
            targetId = uri.getQueryParameter("targetId");
        }
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        listView.setId(android.R.id.list);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = onResolveAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(view, position));
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        extension = new RongExtension(context);
        extension.setId(R.id.rc_extension);
        extension.setConversation(this, conversationType, targetId);
        root.addView(extension, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RongIM.getInstance().addChangeListener(changeListener);
        refresh();
        return root;
    }

    @SuppressWarnings("unchecked")
    private void onItemClick(View view, int position) {
        UIMessage message = adapter.getItem(position);
        IContainerItemProvider.MessageProvider provider = adapter.providerOf(message);
        if (provider != null) {
            provider.onItemClick(view, position, message.getContent(), message);
        }
    }

    private void refresh() {
        if (isResumed()) {
            RongIM.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
        }
        List<UIMessage> list = new ArrayList<>();
        Conversation conversation = targetId == null ? null : RongIM.getInstance().getConversation(conversationType, targetId);
        if (conversation != null) {
            for (Message message : conversation.getMessages()) {
                list.add(UIMessage.obtain(message));
            }
        }
        adapter.setItems(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        RongIM.getInstance().removeChangeListener(changeListener);
        super.onDestroyView();
    }

    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    /** Shows or hides the plugin board. */
    public void onPluginToggleClick(View v, ViewGroup extensionBoard) {
        extensionBoard.setVisibility(extensionBoard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** True when back only closed the plugin board. */
    public boolean onBackPressed() {
        if (extension != null && extension.getPluginBoard().getVisibility() == View.VISIBLE) {
            extension.getPluginBoard().setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (extension == null || !extension.onActivityPluginResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
