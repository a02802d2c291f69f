/*
 * Lets the doctor pick one patient from three expandable groups (own patients, follow-ups and one
 * team) and submit that patient to the team through the transcribe endpoint. onAfterView builds
 * the groups, reads the team from the intent, wires the confirm button and group clicks, then
 * calls getPatientCount to fill each group's count. Expanding a group with a positive count but no
 * loaded patients calls getRecordByTeam, which stores the fetched list on that GroupModel. The
 * confirm button sends team_id and the selected patient's id through postTranscribe. When that
 * request completes, postTranscribe posts "refresh_copy_party" on the default EventBus and closes
 * the screen.
 */
package cn.com.jalrilia.chinesemedicine.activity;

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
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UploadCopyPartyActivity extends StdpActvity {
    private ExpandableListView mUploadCopyPartyElList;
    /**
     * Positions are fixed: 0 is the mine group, 1 the follow-up group and 2 the team from the
     * intent. getPatientCount and getRecordByTeam index by these positions.
     */
    private List<GroupModel> datas;
    /**
     * Id of the team from the intent; stays 0 until onAfterView reads it, and every request here
     * sends it.
     */
    private int team_id;
    private PatientGroupAdapter groupAdapter;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        datas = new ArrayList<>();
        datas.add(new GroupModel("我的患者"));
        datas.add(new GroupModel("我的随访"));
        // The inherited mRightIv view is shown with the confirm text and acts as the submit
        // button.
        mRightIv.setText("确定");
        mRightIv.setVisibility(View.VISIBLE);
        // The handler is set before the adapter exists, but it reads groupAdapter only when
        // clicked.
        mRightIv.setOnClickListener((v) -> {

            PatientModel patientModel = groupAdapter.getSelectModel();
            if (patientModel == null) {
                ToastUtils.showShort("请选择患者上传");
                return;
            }
            int patient_id = patientModel.getId();
            postTranscribe(team_id, patient_id);
        });
        // Any exception here, such as missing extras or a null "teams" entry making getId throw,
        // shows a toast and finishes the screen before the adapter and listeners are set up.
        try {
            GroupModel groupModel = (GroupModel) getIntent().getExtras().getSerializable("teams");
            team_id = groupModel.getId();
            datas.add(groupModel);
        } catch (Exception e) {
            ToastUtils.showShort("暂无团队病历上传");
            ActivityUtils.finishActivity(mAct);
            return;
        }
        groupAdapter = new PatientGroupAdapter(this, datas);
        groupAdapter.setShowCb(true);
        mUploadCopyPartyElList.setAdapter(groupAdapter);
        // Hides the default expand arrow of each group.
        mUploadCopyPartyElList.setGroupIndicator(null);
        // Returning true skips the list's own expand and collapse, so this code alone decides. A
        // collapsed group expands only if it has loaded patients or a positive count to fetch;
        // otherwise a toast says there are no more patients.
        mUploadCopyPartyElList.setOnGroupClickListener(((parent, v, groupPosition, id) -> {
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                GroupModel groupModel = datas.get(groupPosition);
                // Patients not loaded yet: expand and fetch them
                if (groupModel.getPatientsCount() > 0 && (groupModel.getPatientModels() == null || groupModel.getPatientModels().isEmpty())) {
                    // The group expands before the request returns; getRecordByTeam collapses it
                    // again if the list comes back null or the request fails.
                    parent.expandGroup(groupPosition);
                    getRecordByTeam(groupPosition);
                } else if (groupModel.getPatientModels() != null && !groupModel.getPatientModels().isEmpty())
                    parent.expandGroup(groupPosition);
                else
                    ToastUtils.showShort("暂无更多患者");
            }
            return true;
        }));
        getPatientCount();
    }

    private void getPatientCount() {
        // Counts are requested for mine, teams and subsequent, filtered by transcribe=1 and the
        // team, e.g. team_id 7 ends the URL with &team_id=7.
        String patient_count_url = Api.GET_PATIENT_COUNT + "?include=teams,subsequent&transcribe=1&team_id=" + team_id;

        ServerApi.getData(new TypeToken<StdpResponse<PatientCountModel>>() {}, patient_count_url, null)
                 .doOnSubscribe((d) -> showLoading())
                 .map((response) -> response.data)
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new StdpObservable<PatientCountModel>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    super.onSubscribe(d);
                                    addDisposable(d);
                                }

                                @Override
                                public void onNext(PatientCountModel patientCountModel) {
                                    super.onNext(patientCountModel);
                                    if (patientCountModel != null) {
                                        // Counts are matched by position: mine goes to group 0 and
                                        // subsequent to group 1.
                                        datas.get(0).setPatientsCount(patientCountModel.getMine());
                                        datas.get(1).setPatientsCount(patientCountModel.getSubsequent());
                                        GroupModel groupModel = datas.get(2);
                                        // indexOf relies on GroupModel.equals; if the intent's
                                        // team is not in the returned list, its count stays
                                        // unchanged.
                                        int index = patientCountModel.getTeams().indexOf(groupModel);
                                        if (index >= 0)
                                            datas.get(2).setPatientsCount(patientCountModel.getTeams().get(index).getPatientsCount());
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
                            }
                 );
    }

    /**
     * The parameters shadow the fields, and the caller passes the field team_id, so the intent's
     * team is what gets sent.
     */
    private void postTranscribe(int team_id, int patient_id) {
        HttpParams httpParams = new HttpParams();
        httpParams.put("team_id", team_id);
        httpParams.put("patient_id", patient_id);
        ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Integer>>>() {}, Api.POST_TRANSCRIBE, httpParams)
                 .doOnSubscribe((d) -> showLoading())
                 .map(mapStdpResponse -> mapStdpResponse.data)
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new StdpObservable<HashMap<String, Integer>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    super.onSubscribe(d);
                                    addDisposable(d);
                                }

                                @Override
                                public void onNext(HashMap<String, Integer> stringIntegerHashMap) {
                                    super.onNext(stringIntegerHashMap);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    dismissLoading();
                                }

                                // Only completion counts as success: the refresh event and closing
                                // the screen happen here, so an error hides the loading and leaves
                                // the screen open.
                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    dismissLoading();
                                    EventBus.getDefault().post("refresh_copy_party");
                                    ActivityUtils.finishActivity(mAct);
                                }
                            }
                 );
    }

    private void getRecordByTeam(int groupPosition) {
        // The default URL lists the doctor's own patients for group 0; the branches below replace
        // it for other groups.
        String url = Api.HOST_Api + "/patients" + "?type=mine&transcribe=1&team_id=" + team_id;
        int type_team_id = datas.get(groupPosition).getId();
        // A positive group id selects the team-list URL with that id, e.g. a group with id 5 fills
        // {team_id} with 5. Otherwise position 1 gets the follow-up list and any other position
        // keeps the default.
        if (type_team_id > 0) {
            url = Api.GET_PATIENT_LIST_TEAM.replace("{team_id}", type_team_id + "") + "&has_records=1&transcribe=1";
        } else if (groupPosition == 1)
            url = Api.HOST_Api + "/patients" + "?type=subsequent&has_records=1&transcribe=1&team_id=" + team_id;
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<PatientModel>>>() {}, url, null)
                 .doOnSubscribe((d) -> showLoading())
                 .map((arrayListStdpResponse) -> arrayListStdpResponse.data)
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new StdpObservable<ArrayList<PatientModel>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    super.onSubscribe(d);
                                    addDisposable(d);
                                }

                                @Override
                                public void onNext(ArrayList<PatientModel> patientModelArrayList) {
                                    super.onNext(patientModelArrayList);
                                    // A null list collapses the group that the click handler
                                    // expanded in advance.
                                    if (patientModelArrayList != null) {
                                        // The list is stored on the GroupModel itself, so the next
                                        // click on this group expands it without fetching again.
                                        datas.get(groupPosition).setPatientModels(patientModelArrayList);
                                        groupAdapter.notifyDataSetChanged();
                                    } else
                                        mUploadCopyPartyElList.collapseGroup(groupPosition);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    dismissLoading();
                                    // Collapsing undoes the early expand; since the patients are
                                    // still unloaded, the next click fetches again.
                                    mUploadCopyPartyElList.collapseGroup(groupPosition);
                                }

                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    dismissLoading();
                                }
                            }
                 );

    }

    @Override
    protected void initView() {
        mUploadCopyPartyElList = findViewById(R.id.upload_copy_party_el_list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_upload_copy_party;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return "上传病历及处方";
    }
}
