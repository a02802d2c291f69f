/*
 * Lets the user pick a patient from two fixed expandable groups, own patients at index 0 and
 * follow-up patients at index 1, and opens that patient's details. On start it fetches the team
 * list into models and the count for each group. A group's patients are fetched only when it is
 * expanded with a non-zero count and no loaded list. Choosing a patient starts PatientInfoActivity
 * with the patient id and the team list. A "refresh_follow" String event repeats the team and
 * count requests, and the count response collapses every group before updating.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.PatientGroupAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientCountModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollwUpSelectActivity extends StdpActvity {

    private ExpandableListView mUploadCopyPartyElList;
    /**
     * Holds exactly two groups in a fixed order, which getPatientCount and getRecordByTeam both
     * index by position.
     */
    private List<GroupModel> datas;
    private PatientGroupAdapter groupAdapter;
    private int team_id;
    /**
     * Reused list: getTeams clears and refills it in place, and each child click puts it into the
     * next screen's bundle.
     */
    private ArrayList<GroupModel> models=new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upload_copy_party;
    }

    @Override
    protected String setTitle() {
        return "选择患者";
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onAfterView() {
        datas = new ArrayList<>();
        datas.add(new GroupModel("我的患者"));
        datas.add(new GroupModel("我的随访"));
        groupAdapter = new PatientGroupAdapter(this, datas);
        mUploadCopyPartyElList.setAdapter(groupAdapter);
        // Removes the default group indicator.
        mUploadCopyPartyElList.setGroupIndicator(null);

        // Returning true consumes the click, so groups expand or collapse only through the calls
        // below.
        mUploadCopyPartyElList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                GroupModel groupModel = datas.get(groupPosition);
                // A group with a zero count never opens.
                if(groupModel.getPatientsCount()==0){
                    return true;
                }
                // On first expansion the group opens at once and its patients are requested; if
                // the request fails or returns null, getRecordByTeam collapses the group again.
                if (groupModel.getPatientsCount() > 0 && (groupModel.getPatientModels() == null || groupModel.getPatientModels().isEmpty())) {
                    parent.expandGroup(groupPosition);
                    getRecordByTeam(groupPosition);
                } else {
                    // A loaded list is reused without a new request. This holds even after a
                    // refresh, which updates the counts but keeps the loaded lists.
                    parent.expandGroup(groupPosition);
                }
            }
            return true;
        });

        mUploadCopyPartyElList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                GroupModel groupModel = datas.get(groupPosition);
                // Children exist only after getRecordByTeam has stored a list, so
                // getPatientModels() is non-null for any clickable child.
                PatientModel patientModel = groupModel.getPatientModels().get(childPosition);
                Bundle bundle=new Bundle();
                bundle.putInt("patient_id",patientModel.getId());
                // The team list as last loaded by getTeams; it is empty if that request has not
                // yet succeeded.
                bundle.putSerializable("teams",models);
                ActivityUtils.startActivity(bundle,PatientInfoActivity.class);
                return true;
            }
        });
        // Both requests start together, and each shows the loading indicator and dismisses it when
        // it ends.
        getTeams();
        getPatientCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefresh(String event) {
        // Every other String event is ignored.
        if (event.equals("refresh_follow")) {
            getTeams();
            getPatientCount();
        }
    }

    private void getTeams() {
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<GroupModel>>>() {
        }, Api.GET_TEAMS, null)
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<GroupModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<GroupModel> teams) {
                        super.onNext(teams);
                        // A null list keeps the previous teams instead of clearing them.
                        if(teams!=null) {
                            models.clear();
                            models.addAll(teams);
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

    private void getPatientCount() {
        ServerApi.getData(new TypeToken<StdpResponse<PatientCountModel>>() {
                          }, Api.GET_PATIENT_COUNT + "?include=teams,subsequent&has_records=1", null
        )
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<PatientCountModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(PatientCountModel counts) {
                        super.onNext(counts);
                        if (counts != null) {
                            // Collapses every group before the counts change, so no group stays
                            // open under a count it no longer matches.
                            if (!groupAdapter.isEmpty()) {
                                for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
                                    mUploadCopyPartyElList.collapseGroup(i);
                                }
                            }
                            // Index 0 takes the mine count and index 1 the subsequent count,
                            // matching the group order set in onAfterView. For example, mine 5 and
                            // subsequent 0 make only the first group expandable.
                            datas.get(0).setPatientsCount(counts.getMine());
                            datas.get(1).setPatientsCount(counts.getSubsequent());
                            groupAdapter.notifyDataSetChanged();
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

    /**
     * Group position 1 loads follow-up patients and any other value loads own patients. The result
     * is stored back at the same index, so only 0 and 1 are valid.
     */
    private void getRecordByTeam(int groupPosition) {
        String url;
        if (groupPosition == 1) {
            // Both URLs get the same suffix, joined with & rather than ?, so each Api constant
            // must already carry its own query string.
            url = Api.GET_PATIENT_LIST_FOLLOW + "&query=all&has_records=1";
        } else {
            url = Api.GET_PATIENT_LIST + "&query=all&has_records=1";
        }
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<PatientModel>>>() {
                          }, url, null
        )
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<PatientModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<PatientModel> patients) {
                        super.onNext(patients);
                        if (patients != null) {
                            // Stored at the requesting index, so later expansions of this group
                            // skip the request while the list is non-empty.
                            datas.get(groupPosition).setPatientModels(patients);
                            groupAdapter.notifyDataSetChanged();
                        } else {
                            // Undoes the expansion done in the group click listener, since there
                            // is nothing to show.
                            mUploadCopyPartyElList.collapseGroup(groupPosition);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                        // Also collapses on failure, so no group stays open without children.
                        mUploadCopyPartyElList.collapseGroup(groupPosition);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void initView() {
        mUploadCopyPartyElList = (ExpandableListView) findViewById(R.id.upload_copy_party_el_list);
        // Makes the layout's hint view visible on this screen.
        findViewById(R.id.upload_copy_party_tv_hint).setVisibility(View.VISIBLE);
    }
}
