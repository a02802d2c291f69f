/*
 * Shows patients as an expandable list of groups: "我的患者", "我的随访", then the teams, all built from
 * one count request. Each group's patients are fetched from the server only when that group is
 * expanded. onBeforeView creates mData and the adapter that shares it, onAfterView wires the click
 * and refresh listeners, and lazyLoad starts getPatientCount. A pull-to-refresh or a "patient_add"
 * event rebuilds the groups and reopens those that were open. getPatients chooses a URL for the
 * group, and handleResponse stores the result on the GroupModel at that position and redraws the
 * list.
 */
package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.activity.PatientInfoActivity;
import cn.com.jalrilia.chinesemedicine.adapter.PatientGroupAdapter;
import cn.com.jalrilia.chinesemedicine.base.BaseStdpFragment;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientCountModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.LogUtils;

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :
 * 患者列表
 */
public class PatientGroupFragment extends BaseStdpFragment {


    private ExpandableListView mPatientGroupRvList;
    private View mPatientGroupTvHead;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place and never
     * reassigned after onBeforeView; notifyDataSetChanged then shows the new contents.
     */
    private ArrayList<GroupModel> mData;
    private PatientGroupAdapter groupAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private View emptyView;
    /**
     * Groups that were open before a refresh, so they can be opened again and their patient lists
     * fetched once mData is rebuilt.
     */
    private List<GroupModel> mExpandedGroups = new ArrayList<>();


    public static PatientGroupFragment newInstance() {
        Bundle args = new Bundle();
        PatientGroupFragment fragment = new PatientGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_patient_group;
    }

    @Override
    protected String setTitle() {
        return null;
    }

    @Override
    protected void initView() {
        mPatientGroupRvList = findViewById(R.id.patient_group_rv_list);
        mPatientGroupTvHead = findViewById(R.id.patient_group_head);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        emptyView = findViewById(R.id.patient_group_empty);
        mPatientGroupRvList.setGroupIndicator(null);
    }

    @Override
    protected void onBeforeView() {

        // Has to run before onAfterView, which hands groupAdapter to the list view.
        mData = new ArrayList<>();
        groupAdapter = new PatientGroupAdapter(_mActivity, mData);
    }

    @Override
    protected void onAfterView() {
        mRefreshLayout.setEnableLoadmore(false); //禁用加载
        // Pulling down reloads only the group counts; patient lists are fetched again just for
        // groups that were open.
        mRefreshLayout.setOnRefreshListener(refreshLayout -> getPatientCount());
        mPatientGroupRvList.setAdapter(groupAdapter);
        mPatientGroupRvList.setGroupIndicator(null);
        mPatientGroupRvList.setEmptyView(emptyView);

        mPatientGroupRvList.setOnChildClickListener((group, child, groupPos, childPos, id) -> {
            GroupModel groupModel = mData.get(groupPos);
            int childId = groupModel.getPatientModels().get(childPos).getId();
            Bundle bundle = new Bundle();
            // ArrayList.clone copies only the list, so removing entries from teams leaves mData
            // and the adapter unchanged.
            ArrayList<GroupModel> teams = (ArrayList<GroupModel>) mData.clone();
            // List.remove(Object) drops the first element that GroupModel.equals matches against a
            // group built from this name alone. Removing both fixed groups leaves only the team
            // groups to pass on.
            teams.remove(new GroupModel("我的患者"));
            teams.remove(new GroupModel("我的随访"));
            bundle.putSerializable("teams", teams);
            bundle.putInt("patient_id", childId); //需要传递ID
            ActivityUtils.startActivity(bundle, PatientInfoActivity.class);
            // Returning true marks the child click as handled.
            return true;
        });

        mPatientGroupRvList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // When isStartActivity() is false the click is swallowed, and the group neither opens
            // nor closes.
            if (!isStartActivity()) {
                return true;
            }

            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                GroupModel groupModel = mData.get(groupPosition);
                parent.expandGroup(groupPosition);
                // A request is made only when the group has patients and none are loaded yet; a
                // list that is already loaded is shown again without a new request.
                if (groupModel.getPatientsCount() > 0 && (groupModel.getPatientModels() == null || groupModel.getPatientModels().isEmpty())) {
                    getPatients(groupPosition);
                } else if (groupModel.getPatientsCount() <= 0) {
                    parent.collapseGroup(groupPosition);
                }
            }
            // Returning true stops the list view's own toggle, because the code above has already
            // expanded or collapsed the group.
            return true;
        });

        mPatientGroupRvList.setOnGroupCollapseListener(groupPosition -> LogUtils.e("执行：" + groupPosition));
    }

    @Override
    protected void lazyLoad() {
        // When isStartActivityNoDialog() is false, pull-to-refresh is turned off and the list is
        // emptied instead of loaded.
        mRefreshLayout.setEnableRefresh(isStartActivityNoDialog()); //禁用刷新
        if (isStartActivityNoDialog()) {
            getPatientCount();
        } else {
            mData.clear();
            mPatientGroupTvHead.setVisibility(View.GONE);
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取header
     */
    private void getPatientCount() {

        ServerApi.getData(new TypeToken<StdpResponse<PatientCountModel>>() {
                }, Api.GET_PATIENT_COUNT + "?include=teams,subsequent", null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                    // The loading dialog appears only while the fragment is resumed.
                    if (isResumed()) {
                        showLoading();
                    }

                })
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<PatientCountModel>(false) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(PatientCountModel patientCountModel) {
                        super.onNext(patientCountModel);
                        if (patientCountModel != null) {

                            // Expanded state is tied to positions, and the rebuild can shift them.
                            // For example, if "我的患者" drops out, a team at position 2 moves to 1.
                            // So open groups are remembered and closed before mData is cleared.
                            mExpandedGroups.clear();
                            for (int i = 0; i < mData.size(); i++) {
                                if (mPatientGroupRvList.isGroupExpanded(i)) {
                                    mExpandedGroups.add(mData.get(i));
                                    mPatientGroupRvList.collapseGroup(i);
                                }
                            }

                            mData.clear();
                            int mineCount = patientCountModel.getMine();
                            if (mineCount != 0) {
                                mData.add(0, new GroupModel("我的患者"));
                                GroupModel model = mData.get(0);
                                model.setPatientsCount(mineCount);
                            }

                            int subsequentCount = patientCountModel.getSubsequent();
                            if (subsequentCount != 0) {
                                // "我的随访" goes just after "我的患者" when that group exists. With mine
                                // = 3 and subsequent = 2 the index is 1; with mine = 0 it is 0.
                                int index = mData.size() == 0 ? 0 : 1;
                                mData.add(index, new GroupModel("我的随访"));
                                GroupModel model = mData.get(index);
                                model.setPatientsCount(subsequentCount);
                            }
                            // Teams follow. With no groups at all the list stays empty and the
                            // empty view shows.
                            mData.addAll(patientCountModel.getTeams());
                            groupAdapter.notifyDataSetChanged();
                            if (mData.isEmpty()) {
                                mPatientGroupTvHead.setVisibility(View.GONE);
                            } else {
                                mPatientGroupTvHead.setVisibility(View.VISIBLE);

                                // Opens and reloads each group that was open wherever it now sits;
                                // a group that is gone is skipped.
                                for (int i = 0; i < mExpandedGroups.size(); i++) {
                                    // After the rebuild the groups are new objects, so indexOf
                                    // finds an old group only through GroupModel.equals. The new
                                    // objects carry no patients, so each one found is fetched
                                    // again.
                                    int position = mData.indexOf(mExpandedGroups.get(i));
                                    if (position >= 0) {
                                        mPatientGroupRvList.expandGroup(position);
                                        getPatients(position);
                                    }
                                }
                            }

                        } else {
                            // With null data the header is hidden, but mData keeps its earlier
                            // contents.
                            mPatientGroupTvHead.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                        mPatientGroupTvHead.setVisibility(View.GONE);
                        // finishRefresh is called both here and in onComplete, so the
                        // pull-to-refresh indicator stops whether the request succeeds or fails.
                        mRefreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        mRefreshLayout.finishRefresh();
                    }
                });


    }

    /**
     * 加载该分组的患者列表
     */
    private void getPatients(int pos) {
        // The default URL is used for a group whose id is not positive and whose name is not
        // "我的随访", which is "我的患者" as built in getPatientCount.
        String url = Api.GET_PATIENT_LIST;
        GroupModel groupModel = mData.get(pos);
        int teamId = groupModel.getId();
        if (teamId > 0) {
            // A team id such as 7 replaces the "{team_id}" placeholder in the team URL.
            url = Api.GET_PATIENT_LIST_TEAM.replace("{team_id}", teamId + "");
        } else {
            String name = groupModel.getName();
            if ("我的随访".equals(name)) {
                url = Api.GET_PATIENT_LIST_FOLLOW;
            }
        }
        // The same suffix is added to every one of the three URLs.
        url += "&query=all";
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<PatientModel>>>() {
                }, url, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                    if (getUserVisibleHint()) {
                        showLoading();
                    }
                })
                .map(stdpResponse -> stdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<PatientModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<PatientModel> patientModels) {

                        super.onNext(patientModels);
                        // pos is the index taken when the request started; the result is written
                        // to whatever group sits at that index when the response arrives.
                        handleResponse(patientModels, pos);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                        // On a failed fetch the group is closed, so it is not left open with no
                        // rows.
                        mPatientGroupRvList.collapseGroup(pos);
                    }


                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });


    }

    private void handleResponse(ArrayList<PatientModel> patientModels, int pos) {
        if (patientModels != null) {
            GroupModel groupModel = mData.get(pos);
            // The count is replaced by the real list size. A later expansion sees a non-empty list
            // and makes no new request.
            groupModel.setPatientsCount(patientModels.size());
            groupModel.setPatientModels(patientModels);
            groupAdapter.notifyDataSetChanged();
        }
    }


    /**
     * A patient added or changed elsewhere ("patient_add") reloads the groups and their counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(String refresh) {
        // The match ignores case, and any other string is ignored. lazyLoad checks
        // isStartActivityNoDialog() again before loading.
        if ("patient_add".equalsIgnoreCase(refresh)) {
            lazyLoad();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
