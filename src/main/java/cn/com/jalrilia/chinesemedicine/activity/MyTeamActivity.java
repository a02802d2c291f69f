/*
 * Lists the doctor's teams as group chats and lets the user create a new one. onAfterView builds
 * the adapter with a header and empty view and calls getTeams, whose main-thread result replaces
 * mDatas. Tapping a team opens its group conversation and stores its id in lastGroupId; onRestart
 * and the unread-count event use ids to redraw a single row. The add button opens a name dialog
 * whose callback runs createTeam. createTeam posts the name, reloads the list, posts a refresh
 * event, and seeds the new group's chat with a local hint message before opening it.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.TeamAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.rongim.message.HintMessage;
import cn.com.jalrilia.chinesemedicine.widget.InputTeamDialog;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyTeamActivity extends StdpActvity implements View.OnClickListener {
    private ImageView mToolbarLeftIv;
    private MJTextView mMyTeamTvAdd;
    private RecyclerView mMyTeamRvList;
    private ArrayList<GroupModel> mDatas;
    private TeamAdapter teamAdapter;
    /**
     * Inflated in initView and attached as the adapter header, it takes adapter position 0, so
     * every data index is shifted by one when notifying rows.
     */
    private View headView;
    /**
     * Id from the last createTeam response; stays null until a response supplies one.
     */
    private Integer team_id;
    /**
     * Id of the team whose chat was last opened; as an int it starts at 0, so the onRestart check
     * passes even before any tap.
     */
    private int lastGroupId;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        mDatas = new ArrayList<GroupModel>();
        teamAdapter = new TeamAdapter(mDatas);
        mMyTeamRvList.setLayoutManager(new LinearLayoutManager(this));
        teamAdapter.setHeaderView(headView);
        teamAdapter.bindToRecyclerView(mMyTeamRvList);
        teamAdapter.setEmptyView(R.layout.layout_empty_my_team);
        mMyTeamRvList.setAdapter(teamAdapter);
        // Divider height comes from AutoUtils.getDisplayTextSize(10), truncated to an int and
        // drawn in the bgColor resource.
        int spacing = (int) AutoUtils.getDisplayTextSize(10);
        mMyTeamRvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).size(spacing).color(getResources().getColor(R.color.bgColor)).build());

        //点击item进入聊天
        teamAdapter.setOnItemClickListener((adapter, view, position) -> {
            GroupModel gmodel = mDatas.get(position);
            String groupName = StringUtils.formatStr(gmodel.getName(), 6);
            // The member count is appended only when above one, so a team with 3 members is titled
            // "<formatted name>(3)". The name is first passed through formatStr with a limit of 6.
            if(gmodel.getMembers_count()>1)
                groupName =groupName+"("+gmodel.getMembers_count()+")";

            lastGroupId=gmodel.getId();
            // The group target id is the team id prefixed with "team_", so id 12 becomes
            // "team_12"; createTeam uses the same form.
            RongIM.getInstance().startConversation(mAct, Conversation.ConversationType.GROUP, "team_" + gmodel.getId(), groupName);
        });

        getTeams();
    }

    /**
     * When returning to this screen, the row for lastGroupId is redrawn. findTargetPosition takes
     * the id as a string, and a negative result skips the refresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(lastGroupId>=0){
            int position=this.teamAdapter.findTargetPosition(lastGroupId+"");
            if(position>=0){
                // Adding 1 skips the header row.
                this.teamAdapter.notifyItemChanged(position+1);
            }
        }
    }

    /**
     * 未读消息通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unreadCountEvent(StdpEvent.RefreshUnReadEvent event) {
        // Only group conversations map to team rows; the event's target id is passed to
        // findTargetPosition as it is.
        if (event.type == Conversation.ConversationType.GROUP) {
            String targetid = event.targetId;
            int position = this.teamAdapter.findTargetPosition(targetid);
            if (position >= 0) {
                this.teamAdapter.notifyItemChanged(position + 1);
            }
        }
    }

    /**
     * Requests the team list with members_count included, which the click handler needs for the
     * "(n)" suffix. Results are observed on the main thread before touching the adapter.
     */
    private void getTeams() {
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<GroupModel>>>() {
                }, Api.GET_TEAMS + "?include=members_count", null)
                .doOnSubscribe(disposable -> showLoading()).map(models -> models.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<GroupModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<GroupModel> result) {
                        super.onNext(result);
                        handleResponse(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }

    private void handleResponse(ArrayList<GroupModel> result) {
        // A null or empty response returns without clearing, so the previous list stays rather
        // than switching to the empty view.
        if (result == null || result.size() <= 0) {
            return;
        } else {
            // Clearing and then refilling keeps the same list instance the adapter was built with.
            mDatas.clear();
            mDatas.addAll(result);
            teamAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initView() {
        headView = LayoutInflater.from(mAct).inflate(R.layout.layout_my_team_head, null, false);
        mToolbarLeftIv = findViewById(R.id.toolbar_left_iv);
        mMyTeamTvAdd = findViewById(R.id.my_team_tv_add);
        mMyTeamRvList = findViewById(R.id.my_team_rv_list);

        mMyTeamTvAdd.setOnClickListener(this);
    }

    @Override
    protected String setTitle() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_team;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_team_tv_add:
                InputTeamDialog dialog = new InputTeamDialog(mAct);
                // The dialog's callback hands the entered name to createTeam.
                dialog.setEditHint("起个名吧").setHint("*一旦确定不可修改").setTitle("请输入团队名称").setCallBack(name -> createTeam(name));
                dialog.show();
                break;
        }
    }

    /**
     * Posts the name as form data; the response data is a map read for its "id" key.
     */
    private void createTeam(String teamName) {
        HttpParams params = new HttpParams();
        params.put("name", teamName);
        ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Integer>>>() {
        }, Api.POST_TEAM, params).doOnSubscribe(disposable -> showLoading())
                .map(result -> result.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<HashMap<String, Integer>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(HashMap<String, Integer> result) {
                        super.onNext(result);
                        if (result != null) {
                            // Stored in a field because onComplete, which runs after onNext, uses
                            // it to seed the chat.
                            team_id = result.get("id");
                            // Reloads the list so the new team appears; this calls showLoading
                            // again through getTeams.
                            getTeams();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        ToastUtils.showShort("团队创建成功");
                        // Posts the plain string "refresh_team" on the default EventBus for any
                        // subscriber that listens for strings.
                        EventBus.getDefault().post("refresh_team");
                          //模拟hint
                        if(team_id != null && team_id>0){
                            HintMessage hintMessage=new HintMessage("添加成员开始沟通协作吧");
                            // Message.obtain wraps the hint, but only its content is passed to
                            // insertOutgoingMessage.
                            Message textMessage = Message.obtain("team_" + team_id, Conversation.ConversationType.GROUP, hintMessage);
                            RongIM.getInstance().insertOutgoingMessage(Conversation.ConversationType.GROUP, "team_" + team_id, Message.SentStatus.READ,
                                    textMessage.getContent(), new RongIMClient.ResultCallback<Message>() {
                                        @Override
                                        public void onSuccess(Message message) {
                                            RongIM.getInstance().startConversation(mAct, Conversation.ConversationType.GROUP, "team_" + team_id, teamName);
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {

                                        }
                                    });
                        }
                    }
                });
    }

}
