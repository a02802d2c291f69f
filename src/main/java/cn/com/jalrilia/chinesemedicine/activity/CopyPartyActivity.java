/*
 * Lists the teams returned by the patient-count endpoint and opens a team's prescription list when
 * one is tapped. onAfterView wires the adapter, empty view and divider, then calls
 * getPatientCount, and a "refresh_team" string event repeats that load. Each load shows a loading
 * indicator, refills mDatas and notifies the adapter, then toggles a hint view by whether any team
 * came back.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.TeamAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientCountModel;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.libray.utils.ActivityUtils;

import com.fingdo.statelayout.StateLayout;
import com.google.gson.reflect.TypeToken;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CopyPartyActivity extends StdpActvity {

    /**
     * Holds the loaded teams for both the adapter and the click handler, which reads the tapped
     * item and the whole list from it.
     */
    private ArrayList<GroupModel> mDatas;
    private RecyclerView          mCopyPartyRvList;
    /**
     * Shown only while at least one team is listed.
     */
    private View                  mCopyPartyTvHint;
    private TeamAdapter           adapter;

    private StateLayout mStateLayout;
    /**
     * Inflated once in initView and installed in onAfterView as the adapter's empty view; its add
     * button opens MyTeamActivity.
     */
    private View emptyLayout;


    @Override
    protected int getLayoutId () {
        return R.layout.activity_copy_party;
    }

    @Override
    protected int isTranslucentStatus () {
        return 0;
    }

    @Override
    protected String setTitle () {
        return "抄方团队";
    }

    @Override
    protected void onBeforeView () {

    }

    @Override
    protected void initView () {
        mCopyPartyRvList = findViewById(R.id.copy_party_rv_list);
        mCopyPartyTvHint = findViewById(R.id.copy_party_tv_hint);
        emptyLayout= LayoutInflater.from(mAct).inflate(R.layout.layout_empty_copy_party_list,null,false);
        ((MJTextView)emptyLayout.findViewById(R.id.layout_empty_party_list_add)).setOnClickListener(v-> ActivityUtils.startActivity(MyTeamActivity.class));
        mStateLayout = findViewById(R.id.state_layout);
    }
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onReceive (final String code) {
        // Any other string event is ignored; a match reloads the team list from the server.
        if ("refresh_team".equals(code)) {
            getPatientCount();
        }
    }


    @Override
    protected void onAfterView () {
        mDatas = new ArrayList<>();
        adapter = new TeamAdapter(mDatas);
        // Team badges are turned off for this list.
        adapter.setBadgeVisible(false);
        adapter.bindToRecyclerView(mCopyPartyRvList);
        // The adapter is bound to the RecyclerView before the empty view is set, and the empty
        // layout shows when the team list is empty.
        adapter.setEmptyView(emptyLayout);
        mCopyPartyRvList.setAdapter(adapter);
        mCopyPartyRvList.setLayoutManager(new LinearLayoutManager(this));
        // Spaces teams with a 20-unit divider in the background colour.
        mCopyPartyRvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).size(20).color(getResources().getColor(R.color.bgColor)).build());
        adapter.setOnItemClickListener((adapter, view, position) -> {
            Bundle bundle = new Bundle();
            // The next screen gets the tapped team and the full list; mDatas is read at click
            // time, so a later refresh changes what is passed.
            bundle.putSerializable("team",mDatas.get(position));
            bundle.putSerializable("teams",mDatas);
            ActivityUtils.startActivity(bundle,CopyPartyListActivity.class);
        });
        getPatientCount();
    }

    // 获取团队列表
    private void getPatientCount () {
        String                                             url       = Api.GET_PATIENT_COUNT_TEAMS;
        ServerApi.getData(new TypeToken<StdpResponse<PatientCountModel>>() {
        }, url, null).doOnSubscribe(disposable -> {
            showLoading();
        }).map(response -> response.data).observeOn(AndroidSchedulers.mainThread()).subscribe(new StdpObservable<PatientCountModel>() {
            @Override
            public void onSubscribe (Disposable d) {
                super.onSubscribe(d);
                addDisposable(d);
            }

            @Override
            public void onNext (PatientCountModel t) {
                super.onNext(t);
                if (t != null) {
                    // The existing list is cleared and refilled, then the adapter is notified, so
                    // a reload replaces the teams instead of appending.
                    mDatas.clear();
                    mDatas.addAll(t.getTeams());
                    adapter.notifyDataSetChanged();
                }
                // Runs even when the response data is null, in which case the previous list
                // decides the hint's visibility.
                if (mDatas.isEmpty()) {
                    mCopyPartyTvHint.setVisibility(View.GONE);
                } else {
                    mCopyPartyTvHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError (Throwable e) {
                super.onError(e);
                dismissLoading();
            }

            @Override
            public void onComplete () {
                super.onComplete();
                dismissLoading();
            }
        });
    }
}
