// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
// The stored conversations of the types named in the rong://<pkg>/conversationlist?<type>=… Uri, latest first.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.R;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment {
    private ConversationListAdapter adapter;
    private Conversation.ConversationType[] types = new Conversation.ConversationType[0];
    private TextView statusBar;
    private final Runnable changeListener = this::refresh;

    public ConversationListFragment() {
    }

    public void setAdapter(ConversationListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setUri(Uri uri) {
        List<Conversation.ConversationType> list = new ArrayList<>();
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            // Only whether a type's parameter is present counts here; its value is ignored, though
            // in the real SDK it chooses whether that type's conversations are merged into one
            // row.
            if (uri.getQueryParameter(type.getName()) != null) {
                list.add(type);
            }
        }
        types = list.toArray(new Conversation.ConversationType[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (adapter == null) {
            adapter = new ConversationListAdapter(getActivity());
        }
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        statusBar = new TextView(getActivity());
        statusBar.setId(R.id.rc_status_bar);
        statusBar.setText("未连接到聊天服务");
        root.addView(statusBar);
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            UIConversation item = adapter.getItem(position);
            RongIM.getInstance().startConversation(getActivity(), item.getConversationType(),
                    item.getConversationTargetId(), item.getUIConversationTitle());
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        RongIM.getInstance().addChangeListener(changeListener);
        refresh();
        return root;
    }

    private void refresh() {
        boolean connected = RongIM.getInstance().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED;
        statusBar.setVisibility(connected ? View.GONE : View.VISIBLE);
        List<UIConversation> list = new ArrayList<>();
        for (Conversation conversation : RongIM.getInstance().getConversationList(types)) {
            list.add(UIConversation.obtain(conversation));
        }
        adapter.setItems(list);
    }

    @Override
    public void onDestroyView() {
        RongIM.getInstance().removeChangeListener(changeListener);
        super.onDestroyView();
    }
}
