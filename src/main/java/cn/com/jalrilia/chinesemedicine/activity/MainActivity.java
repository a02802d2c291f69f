package cn.com.jalrilia.chinesemedicine.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.PatientTabFragmentAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.fragment.main.IndexFragment;
import cn.com.jalrilia.chinesemedicine.fragment.main.MineFragment;
import cn.com.jalrilia.chinesemedicine.fragment.main.PatientFragment;
import cn.com.jalrilia.chinesemedicine.fragment.main.StatisticsFragment;
import cn.com.jalrilia.chinesemedicine.utils.BadgeUtil;
import cn.com.jalrilia.chinesemedicine.widget.alphatabs.AlphaTabsIndicator;
import cn.com.jalrilia.chinesemedicine.widget.alphatabs.OnTabChangedListner;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen: four tabs (0 home, 1 patients, 2 statistics, 3 mine) in a ViewPager under a bottom
 * tab bar. Unread PRIVATE messages badge the patient tab, unread GROUP messages the mine tab.
 */
public class MainActivity extends StdpActvity implements OnTabChangedListner {
    public static final int POS_PATIENT = 1;
    public static final int POS_MINE = 3;

    private ViewPager mMainVpContent;
    private AlphaTabsIndicator mMainTabs;
    private PatientFragment patientFragment;
    private MineFragment mineFragment;
    private List<Fragment> fragments = new ArrayList<>();
    private String[] tabTitles = {"首页", "医患", "统计", "我的"};
    private int[] unreadCounts = new int[tabTitles.length];

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected String setTitle() {
        return null;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {
        patientFragment = PatientFragment.newInstance();
        mineFragment = MineFragment.newInstance();
        fragments.add(IndexFragment.newInstance());
        fragments.add(patientFragment);
        fragments.add(StatisticsFragment.newInstance());
        fragments.add(mineFragment);
    }

    @Override
    protected void initView() {
        mMainVpContent = findViewById(R.id.main_vp_content);
        mMainTabs = findViewById(R.id.main_tabs);
    }

    @Override
    protected void onAfterView() {
        // Every tab stays created: PatientFragment must have its views before it is shown.
        mMainVpContent.setOffscreenPageLimit(fragments.size() - 1);
        mMainVpContent.setAdapter(new PatientTabFragmentAdapter(fragments, tabTitles, getSupportFragmentManager(), mAct));
        mMainVpContent.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mMainTabs.setTabCurrentItem(position);
            }
        });
        mMainTabs.setOnTabChangedListner(this);
        RongIM.setOnReceiveMessageListener((message, left) -> {
            onMessageReceived(message.getConversationType(), message.getTargetId());
            return false;
        });
        refreshUnRead();
    }

    @Override
    public void onTabSelected(int position) {
        mMainVpContent.setCurrentItem(position, false);
    }

    public void switchPos(int pos) {
        mMainTabs.setTabCurrentItem(pos);
        if (pos == POS_PATIENT) {
            // The patient tab opens on its patients page.
            patientFragment.switchPos(1);
        }
    }

    /**
     * Tells the open screens which conversation got a message (a team by its bare id, as
     * TeamAdapter parses it) and recounts the badges.
     */
    private void onMessageReceived(Conversation.ConversationType type, String targetId) {
        RongIM.getInstance().getUnreadCount(type, targetId, new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer count) {
                StdpEvent.RefreshUnReadEvent event = new StdpEvent.RefreshUnReadEvent();
                event.type = type;
                event.targetId = targetId.replace("team_", "");
                event.unReadNumber = count;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        refreshUnRead();
    }

    /**
     * A chat was closed (ChatActivity posts this from onDestroy), so its messages are read now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(StdpEvent.RefreshEvent event) {
        refreshUnRead();
    }

    private void refreshUnRead() {
        RongIM.getInstance().getUnreadCount(new UnReadCallback(POS_PATIENT), Conversation.ConversationType.PRIVATE);
        RongIM.getInstance().getUnreadCount(new UnReadCallback(POS_MINE), Conversation.ConversationType.GROUP);
    }

    private void showUnRead(int pos, int count) {
        unreadCounts[pos] = count;
        mMainTabs.getTabView(pos).showNumber(count);
        if (pos == POS_PATIENT) {
            patientFragment.refreshCount(count);
        } else {
            mineFragment.refreshCount(count);
        }
        BadgeUtil.setBadgeCount(mAct, unreadCounts[POS_PATIENT] + unreadCounts[POS_MINE], R.mipmap.ic_launcher);
    }

    private class UnReadCallback extends RongIMClient.ResultCallback<Integer> {
        private final int pos;

        UnReadCallback(int pos) {
            this.pos = pos;
        }

        @Override
        public void onSuccess(Integer count) {
            showUnRead(pos, count);
        }

        @Override
        public void onError(RongIMClient.ErrorCode errorCode) {
            // Not connected (for example logged out): nothing is unread.
            showUnRead(pos, 0);
        }
    }

    @Override
    protected void onDestroy() {
        RongIM.setOnReceiveMessageListener(null);
        super.onDestroy();
    }
}
