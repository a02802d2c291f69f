package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.activity.AddPatientActivity;
import cn.com.jalrilia.chinesemedicine.activity.AuthActivity;
import cn.com.jalrilia.chinesemedicine.adapter.PatientTabFragmentAdapter;
import cn.com.jalrilia.chinesemedicine.adapter.main.PatientConversationListAdapter;
import cn.com.jalrilia.chinesemedicine.base.BaseStdpFragment;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.widget.MJTabLayout;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Patient tab: a ViewPager with the IM conversation list at index 0 and patient groups at index 1.
 */
public class PatientFragment extends BaseStdpFragment {
    private MJTabLayout mPatientMessageTab;
    private ViewPager mPatientVpContent;
    private TextView mToolbarTitleTv;
    private ImageView mToolbarLeftIv, mToolbarRightIv;
    private PatientGroupFragment patientGroupFragment;

    @Override
    public void onResume() {
        super.onResume();
        // After 200 ms, reloads the group page if it is showing and redraws the indicator at the
        // current page with zero offset.
        new Handler().postDelayed(() -> {
            //刷新第二页面
            if (mPatientVpContent.getCurrentItem() == 1) {
                patientGroupFragment.lazyLoad();
            }
            mPatientMessageTab.redrawIndicator(mPatientVpContent.getCurrentItem(), 0);
        }, 200);
    }

    public static PatientFragment newInstance() {
        Bundle bundle = new Bundle();
        PatientFragment fragment = new PatientFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Order must match the fragments list built in initFragments: 0 messages, 1 patients.
     */
    private String[] tabTitles = {"消息", "患者"};
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    protected void initView() {
        mPatientMessageTab = findViewById(R.id.patient_message_tab);
        mPatientVpContent = findViewById(R.id.patient_vp_content);
    }

    public void switchPos(int pos) {
        mPatientVpContent.setCurrentItem(pos);
    }

    @Override
    protected void onAfterView() {
        mLeftIv.setVisibility(View.GONE);
        Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_patient_group_add);
        mRightIv.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        mRightIv.setOnClickListener(view -> startActivity(AddPatientActivity.class));
        // Must run before the adapter is built, since the adapter receives this list.
        initFragments();
        mPatientVpContent.setAdapter(new PatientTabFragmentAdapter(fragments, tabTitles, getChildFragmentManager(), _mActivity));
        mPatientMessageTab.setupWithViewPager(mPatientVpContent);
        mPatientVpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Previously selected tab. Used to switch colours: the new tab gets #333333 and the
            // old one #666666.
            int lastPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mPatientMessageTab.redrawIndicator(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (position != lastPosition) {
                    TextView selectedTabTitle = mPatientMessageTab.getTabAt(position).getCustomView().findViewById(R.id.tv_tab_title);
                    selectedTabTitle.setTextColor(Color.parseColor("#333333"));
                    TextView lastTabTitle = mPatientMessageTab.getTabAt(lastPosition).getCustomView().findViewById(R.id.tv_tab_title);
                    lastTabTitle.setTextColor(Color.parseColor("#666666"));
                    lastPosition = position;
                }
                // Hides the IM status bar whenever the message page becomes selected.
                if (position == 0) {
                    hideRongStatusBar();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Runs after setupWithViewPager, which creates the tabs these custom views replace. Each
        // tab's parent view is tagged with its index.
        for (int i = 0; i < mPatientMessageTab.getTabCount(); i++) {
            TabLayout.Tab tab = mPatientMessageTab.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(getTabView(i));
                //获取父布局，并设置tag
                if (tab.getCustomView() != null) {
                    View parent = (View) tab.getCustomView().getParent();
                    parent.setTag(i);
                }
            }
        }
    }

    //代码设置每个Tab的view，和设置默认文字大小颜色（这里不设置的话，默认是TabLayout中指定的）
    public View getTabView(int position) {
        View view = LayoutInflater.from(_mActivity).inflate(R.layout.layout_tab_item, null);
        TextView tv = view.findViewById(R.id.tv_tab_title);
        // Starts at 30 px before AutoUtils adjusts it. Only tab 0 starts with the selected colour,
        // matching lastPosition = 0.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        AutoUtils.autoTextSize(tv);
        if (position == 0) {
            tv.setTextColor(Color.parseColor("#333333"));
        }
        tv.setText(tabTitles[position]);
        return view;
    }

    private io.rong.imkit.fragment.ConversationListFragment mConversationListFragment = null;
    private Conversation.ConversationType[] mConversationsTypes = null;

    /**
     * Needs mConversationListFragment from initConversationList. Hides the bar only while it is
     * visible and isStartActivityNoDialog() is false.
     */
    private void hideRongStatusBar() {
        View rc_status_bar;
        View view = mConversationListFragment.getView();
        if (view != null) {
            rc_status_bar = view.findViewById(R.id.rc_status_bar);
            if (rc_status_bar != null && rc_status_bar.getVisibility() == View.VISIBLE && !isStartActivityNoDialog()) {
                rc_status_bar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Becoming visible always jumps to the patients page without animation.
            if (mPatientVpContent.getCurrentItem() != 1) {
                mPatientVpContent.setCurrentItem(1, false);
            }
            if (patientGroupFragment.getUserVisibleHint()) {
                patientGroupFragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Toggles the red dot on the message tab (index 0) after 100 ms. Any count above 0 shows it.
     */
    public void refreshCount(int newMessage) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPatientMessageTab != null) {
                    TabLayout.Tab tab = mPatientMessageTab.getTabAt(0);
                    View tabView = tab.getCustomView();
                    if (newMessage > 0) {
                        //显示或隐藏消息标签上的红点
                        tabView.findViewById(R.id.tv_tab_title_msg).setVisibility(View.VISIBLE);
                    } else {
                        tabView.findViewById(R.id.tv_tab_title_msg).setVisibility(View.GONE);
                    }
                }
            }
        }, 100);
    }

    private Fragment initConversationList() {
        io.rong.imkit.fragment.ConversationListFragment listFragment = new io.rong.imkit.fragment.ConversationListFragment();
        mConversationListFragment = listFragment;
        listFragment.setAdapter(new PatientConversationListAdapter(RongContext.getInstance()));
        Uri uri = Uri.parse("rong://" + _mActivity.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //私聊会话不聚合显示
                .build();
        // Only PRIVATE conversations are listed as types here.
        mConversationsTypes = new Conversation.ConversationType[]{Conversation.ConversationType.PRIVATE};
        listFragment.setUri(uri);
        return listFragment;
    }

    private void initFragments() {
        Fragment conversationListFragment = initConversationList();
        patientGroupFragment = new PatientGroupFragment();
        fragments.add(conversationListFragment);
        fragments.add(patientGroupFragment);
    }

    @Override
    protected void lazyLoad() {

        // The prompt appears only for a logged-in doctor who is not verified. Logged-out users see
        // no dialog.
        if (!StringUtils.isEmpty(StdpApplication.TOKEN) && StdpApplication.doctorModel != null && !StdpApplication.doctorModel.isIs_verified()) {
            new MaterialDialog.Builder(_mActivity)
                    .content("此功能需认证方可使用")
                    .positiveText("去认证")
                    .negativeText("取消")
                    .onPositive((dialog, which) -> ActivityUtils.startActivity(AuthActivity.class))
                    .show();
        }
        hideRongStatusBar();
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected String setTitle() {
        return "医患";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_patient;
    }
}
