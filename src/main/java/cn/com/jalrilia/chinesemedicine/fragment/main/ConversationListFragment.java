/*
 * Shows a list of conversation rows filled with generated names rather than server data, and
 * tapping any row opens ChatActivity. onAfterView needs both the RecyclerView found in initView
 * and the names added in onBeforeView.
 */
package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.activity.ChatActivity;
import cn.com.jalrilia.chinesemedicine.adapter.main.ConversationListAdapter;
import cn.com.jalrilia.chinesemedicine.base.BaseStdpFragment;
import cn.com.jalrilia.libray.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends BaseStdpFragment {
    private RecyclerView mMessageListRv;
    private List<String> datas = new ArrayList<>();
    private ConversationListAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message_list;
    }

    @Override
    protected String setTitle() {
        return null;
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void initView() {
        mMessageListRv = (RecyclerView) findViewById(R.id.message_list_rv);
    }

    @Override
    protected void onBeforeView() {
        // datas is created together with the fragment, so each run of this method appends ten more
        // names, "名字0" to "名字9".
        for (int i = 0; i < 10; i++) {
            datas.add("名字" + i);
        }
    }

    @Override
    protected void onAfterView() {
        mAdapter = new ConversationListAdapter(datas);
        mMessageListRv.setAdapter(mAdapter);
        mMessageListRv.setLayoutManager(new LinearLayoutManager(_mActivity));
        mMessageListRv.setHasFixedSize(true);
        // position is ignored, so every row opens the same ChatActivity with no extras.
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            ActivityUtils.startActivity(ChatActivity.class);
        });
    }


}
