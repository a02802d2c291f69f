/*
 * Customizes the RongIM conversation screen by supplying ConversationAdapterEx as its message list
 * adapter and by letting callers hide the input and extension bar.
 */
package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.ConversationAdapterEx;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.widget.adapter.MessageListAdapter;

public class ChatFragment extends ConversationFragment {

    /**
     * 隐藏底部聊天跟扩展栏
     */
    public void hideExtension() {
        // getView() returns null until the fragment's view exists, so this must be called only
        // after the view is created.
        getView().findViewById(R.id.rc_extension).setVisibility(View.GONE);
    }

    @Override
    public MessageListAdapter onResolveAdapter(Context mContext) {
        return new ConversationAdapterEx(mContext);
    }

    @Override
    public void onPluginToggleClick(View v, ViewGroup pluginBoard) {
        super.onPluginToggleClick(v, pluginBoard);
    }
}
