/*
 * A bottom-up picker for a follow-up doctor, shown as an expandable list of team groups taken from
 * setContent. The first time a group is expanded while it has no doctors, that team's members are
 * fetched from the server and stored back into the group. A separate checkbox stands for the
 * logged-in doctor. The checkbox and the adapter share one selection slot (the adapter's
 * selectModel), so only one doctor can be chosen in total. Confirm passes the chosen doctor's id,
 * as a string, to the callback and then closes the dialog.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.FollowDialogAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择随访医生的dialog
 */
public class SelectFollowDialog extends BaseDialog implements View.OnClickListener {

    private ImageView mDialogSelectFollowDoctorIvClose;
    private TextView mDialogSelectFollowDoctorTvTitle;
    private TextView mDialogSelectFollowDoctorTvConfirm;
    private ExpandableListView mLayoutExpandableListView;
    /**
     * Holds the shared single selection, which the checkbox listener, the fetch callback and
     * confirm all read or write.
     */
    private FollowDialogAdapter adapter;
    /**
     * Checkbox for the logged-in doctor, who is taken out of every fetched team list and can only
     * be chosen here.
     */
    private CheckBox mLayoutCbCheck;
    /**
     * 回传选中医生的id
     */
    private DataCallBack<String> callBack = null;

    /**
     * Groups shown in the list; each group's doctor list starts empty or null and is filled in on
     * its first expansion.
     */
    private List<GroupModel> content;

    public SelectFollowDialog(Context context) {
        super(context);
    }

    public SelectFollowDialog setCallBack(DataCallBack<String> callBack) {
        this.callBack = callBack;
        return this;
    }

    /**
     * 需要展示的团队分组数据
     */
    public SelectFollowDialog setContent(List<GroupModel> content) {
        this.content = content;
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_select_follow_doctor;
    }

    @Override
    protected void onAfterView() {
        // The adapter is built from content here, so setContent must be called before this hook
        // runs or the list has no data.
        adapter = new FollowDialogAdapter(content);
        mLayoutExpandableListView.setAdapter(adapter);
        // Returning true consumes the click, so the list's built-in toggle does not run as well;
        // expanding and collapsing happen only here.
        mLayoutExpandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                GroupModel group = content.get(groupPosition);
                parent.expandGroup(groupPosition);
                // A fetch happens only while the group has no doctors, so re-expanding a loaded
                // group reuses its list, while a team that came back empty is fetched again.
                if (group.getDoctorModels() == null || group.getDoctorModels().isEmpty()) {
                    getDoctorByTeam(groupPosition);
                }
            }
            return true;
        });
    }

    @Override
    protected void initView() {
        mDialogSelectFollowDoctorIvClose = (ImageView) findViewById(R.id.dialog_select_follow_doctor_iv_close);
        mDialogSelectFollowDoctorTvTitle = (TextView) findViewById(R.id.dialog_select_follow_doctor_tv_title);
        mLayoutExpandableListView = (ExpandableListView) findViewById(R.id.dialog_select_follow_doctor_el_list);
        mLayoutCbCheck = (CheckBox) findViewById(R.id.item_dialog_select_follow_group_cb_check);
        // If another doctor is already selected in the adapter, checking is refused and the box is
        // unchecked again, which keeps the selection single.
        mLayoutCbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DoctorModel selectModel = adapter.getSelectModel();
            if (isChecked && selectModel != null && selectModel != currentModel) {
                ToastUtils.showShort("仅支持单选");
                buttonView.setChecked(false);
                return;
            }
            // Unchecking clears the shared slot, so confirm afterwards reports that no doctor is
            // selected.
            currentModel.setSelect(isChecked);
            if (isChecked) {
                adapter.setSelectModel(currentModel);
            } else {
                adapter.setSelectModel(null);
            }
        });
        mDialogSelectFollowDoctorTvConfirm = (TextView) findViewById(R.id.dialog_select_follow_doctor_tv_confirm);
        mDialogSelectFollowDoctorIvClose.setOnClickListener(this);
        mDialogSelectFollowDoctorTvConfirm.setOnClickListener(this);
    }

    /**
     * 当前登录用户
     */
    private DoctorModel currentModel = StdpApplication.doctorModel;

    /**
     * 根据groupPosition 查询到teamID ，根据teamID查询团队的人员
     *
     * @param groupPosition
     */
    private void getDoctorByTeam(int groupPosition) {
        // The "{team_id}" placeholder is replaced by the group's id as text; for example, id 12
        // gives "...12...".
        String url = Api.GET_TEAM_MEMBERS.replace("{team_id}", content.get(groupPosition).getId() + "");
        // The loading indicator shows on subscribe, the response is unwrapped to its data list,
        // and results are handled on the main thread because they touch the adapter and the list
        // view.
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<DoctorModel>>>() {
        }, url, null)
                .doOnSubscribe(disposable -> ((StdpActvity) mContext).showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<DoctorModel>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                    }

                    @Override
                    public void onNext(ArrayList<DoctorModel> dataList) {
                        super.onNext(dataList);
                        if (dataList != null) {
                            // List.remove(Object) matches by equals, so the logged-in doctor is
                            // left out of the team list; they are offered through the checkbox
                            // instead.
                            dataList.remove(StdpApplication.doctorModel);
                            content.get(groupPosition).setDoctorModels(dataList);
                            adapter.notifyDataSetChanged();
                        } else {
                            // No data means nothing to show, so the group is closed again; since
                            // its list is still empty, the next tap fetches again.
                            mLayoutExpandableListView.collapseGroup(groupPosition);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        ((StdpActvity) mContext).dismissLoading();
                        // Collapsing on error leaves the group empty and closed, so tapping it
                        // again retries the fetch.
                        mLayoutExpandableListView.collapseGroup(groupPosition);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        ((StdpActvity) mContext).dismissLoading();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_select_follow_doctor_iv_close:
                dismiss();
                break;
            case R.id.dialog_select_follow_doctor_tv_confirm:
                // Confirm reads the shared selection, whether it came from the list or from the
                // checkbox, and keeps the dialog open with a prompt when nothing is chosen.
                DoctorModel selectModel = adapter.getSelectModel();
                if (selectModel == null) {
                    ToastUtils.showShort("请选择随访医生");
                    return;
                }
                // The callback must have been set through setCallBack before confirm is pressed.
                callBack.success(selectModel.getId() + "");
                dismiss();
                break;
        }
    }
}
