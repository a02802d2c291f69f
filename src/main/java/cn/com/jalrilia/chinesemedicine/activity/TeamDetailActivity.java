/*
 * Shows one team's members in a two-column grid and lets the user add or remove members. Index 0
 * of `datas` is always a placeholder doctor of type 0 that stands for "add member". `getTeam`
 * fetches the team, with its members and member count, by the id passed in the intent, and
 * `handleResponse` rebuilds the list around that placeholder. Tapping the placeholder asks for a
 * phone number and hands it, with the team id, to `DoctorInfoActivity`. Long-pressing a member
 * confirms and then calls `removeDoctor`. `onRestart` fetches again so changes made on other
 * screens appear.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.TeamDetailAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.RecordConstant;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.widget.InputDialog;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class TeamDetailActivity extends StdpActvity {

    private RecyclerView mTeamDetailRvList;

    /**
     * Grid contents: the add placeholder at index 0, followed by the team members in server order.
     */
    private ArrayList<DoctorModel> datas = new ArrayList<>();
    private TeamDetailAdapter adapter;

    /**
     * Set by `handleResponse`; it is null until the first team response arrives.
     */
    private GroupModel model;
    /**
     * Raw team id from the intent, used to build the fetch URL and passed on when adding a member.
     */
    private String team_id;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {

        // The intent must carry extras with an "id" entry; without extras, `getExtras()` returns
        // null and this line throws.
        team_id = getIntent().getExtras().getString("id");
        mRightIv.setText("群二维码");
        mRightIv.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The last fetched team is passed on whole to the QR code screen as a `Serializable`.
            bundle.putSerializable("team",model);
            ActivityUtils.startActivity(bundle,TeamQrCodeActivity.class);
        });
        // First item is the "add member" entry
        DoctorModel doctorModel = new DoctorModel();
        doctorModel.setType(0);
        // The placeholder is added before any data arrives, so the grid shows the add entry while
        // the team is still loading.
        datas.add(doctorModel);
        adapter = new TeamDetailAdapter(datas);
        mTeamDetailRvList.setAdapter(adapter);
        int margin = (int) AutoUtils.getDisplayTextSize(20);
        mTeamDetailRvList.addItemDecoration(new VerticalDividerItemDecoration.Builder(this).size(2).color(Color.parseColor("#d9d9d9")).margin(margin).build());
        mTeamDetailRvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).size(2).color(Color.parseColor("#d9d9d9")).build());
        // Two columns, so the add entry sits in the top-left cell and the members follow row by
        // row.
        mTeamDetailRvList.setLayoutManager(new GridLayoutManager(this,2));
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Only the placeholder reacts to a tap; tapping a member does nothing.
            switch (position){
                case 0:
                    // Input is limited to digits and at most 11 characters, and is checked against
                    // the phone pattern before the callback receives it.
                    new InputDialog(mAct)
                            .setRegexValue(RecordConstant.REGEX_PHONE)
                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                            .setMaxLength(11)
                            .setTitle("添加成员")
                            .setEditHint("输入医生手机号")
                            .setCallBack(s -> {
                                Bundle bundle = new Bundle();
                                bundle.putString("phone",s);
                                bundle.putString("team_id",team_id);
                                ActivityUtils.startActivity(bundle,DoctorInfoActivity.class);
                            })
                            .show();
                    break;
            }
        });
        adapter.setOnItemLongClickListener((adapter, view, position) -> {
            // The placeholder cannot be deleted; returning true still consumes the long press.
            if(position == 0){
                return true;
            }
            // The position maps straight to an index in `datas`, because the adapter was built on
            // this same list.
            DoctorModel doctor = datas.get(position);
            new MaterialDialog.Builder(mAct)
                    .content("是否删除" + doctor.getName() + "医生")
                    .positiveText("删除")
                    .negativeText("取消")
                    .onPositive((dialog, which) -> {
                        removeDoctor(doctor);
                    })
                    .show();
            return true;
        });
        getTeam();
    }

    private void getTeam(){
        // The `{team_id}` placeholder is filled with the id from the intent, and the include query
        // asks for the member list and the member count in the same response.
        String url = Api.GET_TEAM_ID.replace("{team_id}",team_id) + "?include=members,members_count";
        ServerApi.getData(new TypeToken<StdpResponse<GroupModel>>(){},url,null)
                .doOnSubscribe(disposable -> {
                    showLoading();
                })
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<GroupModel>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(GroupModel groupModel) {
                        super.onNext(groupModel);
                        handleResponse(groupModel);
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fetching again on restart picks up members added through `DoctorInfoActivity` after
        // returning to this screen.
        getTeam();
    }

    private void removeDoctor(DoctorModel doctor){

        // The team id is taken from the fetched `model`, not from `team_id`; `model` is set here,
        // since the members that can be long-pressed only appear after a response.
        String url = Api.DEL_TEAM_DOCTOR.replace("{user_id}",""+doctor.getId()).replace("{team_id}",""+model.getId());
        ServerApi.delData(new TypeToken<StdpResponse>(){},url)
                .doOnSubscribe(disposable -> {
                    showLoading();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<StdpResponse>(){

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(StdpResponse response) {
                        super.onNext(response);
                        // The doctor is removed locally only when the server reports `Api.OK`; on
                        // any other code the grid is left unchanged.
                        if(response.code == Api.OK){
                            datas.remove(doctor);
                            adapter.notifyDataSetChanged();
                            // The count excludes the placeholder. For example, the placeholder
                            // plus 3 members, after one removal, gives 3 - 1 = 2, shown as "(2人)".
                            mTitleTv.setText("团队详情("+(datas.size() - 1)+"人)");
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
                    }
                });
    }

    private void handleResponse(GroupModel groupModel){
        model = groupModel;
        // Clearing and then re-adding the placeholder keeps the add entry at index 0 on every
        // refresh.
        datas.clear();
        DoctorModel doctorModel = new DoctorModel();
        doctorModel.setType(0);
        datas.add(doctorModel);
        // A team with no member list shows only the add entry.
        if(groupModel.getDoctorModels() != null){
            datas.addAll(groupModel.getDoctorModels());
        }
        adapter.notifyDataSetChanged();
        // Here the title uses the server's member count rather than the list size.
        mTitleTv.setText("团队详情("+groupModel.getMembers_count()+"人)");
    }

    @Override
    protected String setTitle() {
        return "团队详情";
    }

    @Override
    protected void initView() {
        mTeamDetailRvList = findViewById(R.id.team_detail_rv_list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_team_detail;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }
}
