/*
 * Shows one doctor's profile and lets the user add that doctor to a team. On start it reads
 * doctor_id, phone and team_id from the intent extras and fetches the doctor by id, or by phone
 * when there is no id. When no team_id was passed, it also fetches the user's teams into
 * groupModels, and fetches them again on each restart. handleResult fills the views and replaces
 * doctor_id with the id the server returned, and injectDoctor later puts that id into the request
 * URL. Tapping the team view either posts to the fixed team_id or lets the user pick from
 * groupModels; a successful post broadcasts "patient_add" and closes this screen.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.widget.HintDialog;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.chinesemedicine.widget.SelectTeamDialog;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DoctorInfoActivity extends StdpActvity implements View.OnClickListener {
    private String doctor_id;
    private String phone;
    /**
     * When non-empty, the team view adds the doctor straight to this team and the team list is
     * never fetched; it must parse as an int, or onClick throws NumberFormatException.
     */
    private String team_id;
    private RoundedImageView mDoctorInfoIvHead;
    private TextView mDoctorInfoTvName;
    private TextView mDoctorInfoTvTitle;
    private MJTextView mDoctorInfoTvTeam;
    private TextView mDoctorInfoTvNoAuth;
    private ImageView mDoctorInfoIvAuth;
    private TextView mDoctorInfoTvNoAuthTeam;
    /**
     * Teams loaded by getTeams: null until the first response arrives, then replaced by whatever
     * list the server returns, which may be null.
     */
    private ArrayList<GroupModel> groupModels;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doctor_info;
    }

    @Override
    protected String setTitle() {
        return "医生";
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onAfterView() {
        // getExtras() must be non-null; getDoctorInfo falls back to phone only when doctor_id is
        // empty.
        doctor_id = getIntent().getExtras().getString("doctor_id");
        phone = getIntent().getExtras().getString("phone");
        team_id = getIntent().getExtras().getString("team_id");
        getDoctorInfo();
        if (StringUtils.isEmpty(team_id))
            getTeams();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads the teams on restart, so the list reflects changes made while this screen was
        // stopped, such as after visiting MyTeamActivity from the hint dialog.
        if (StringUtils.isEmpty(team_id))
            getTeams();
    }

    @Override
    protected void onBeforeView() {

    }

    private void getTeams() {
        // Only stores the list. The loading indicator shown on subscribe is dismissed on
        // completion or on error, and a failed request leaves groupModels as it was.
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
                        groupModels = teams;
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

    private void getDoctorInfo() {
        String url;
        // An id takes priority. With neither extra set the query becomes "?phone=null", because
        // string concatenation turns a null phone into the text null.
        if (!StringUtils.isEmpty(doctor_id)) {
            url = Api.GET_DOCTOR_ID + "?id=" + doctor_id;
        } else {
            url = Api.GET_DOCTOR_ID + "?phone=" + phone;
        }
        ServerApi.getData(new TypeToken<StdpResponse<DoctorModel>>() {
        }, url, null)
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<DoctorModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(DoctorModel doctorModel) {
                        super.onNext(doctorModel);
                        // The loading indicator stays up until onComplete or onError, because
                        // handleResult does not dismiss it.
                        handleResult(doctorModel);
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

    private void handleResult(DoctorModel doctorModel) {
        // A null data field means no doctor was found. The dialog cannot be dismissed by touching
        // outside it or by cancelling, and its only button closes this activity.
        if (doctorModel == null) {
            new MaterialDialog.Builder(mAct).content("未找到此医生").positiveText("确定").canceledOnTouchOutside(false).cancelable(false)
                    .onPositive((dialog, which) -> ActivityUtils.finishActivity(mAct)).show();
            return;
        }
        // Overwrites the extra with the server id, so a screen opened by phone gets the id that
        // injectDoctor needs; id 42, for example, becomes "42".
        doctor_id = doctorModel.getId() + "";
        GlideApp.with(this).load(doctorModel.getAvatar()).into(mDoctorInfoIvHead);
        mDoctorInfoTvName.setText(StringUtils.formatStr(doctorModel.getName(), 8));
        mDoctorInfoTvTitle.setText(doctorModel.getTitle());
        // For an unverified doctor, the unverified labels replace the verified icon and the team
        // view is hidden, so no team can be added. Verified doctors keep the layout's default
        // visibility.
        if (!doctorModel.isIs_verified()) {
            mDoctorInfoTvNoAuth.setVisibility(View.VISIBLE);
            mDoctorInfoTvNoAuthTeam.setVisibility(View.VISIBLE);
            mDoctorInfoIvAuth.setVisibility(View.GONE);
            mDoctorInfoTvTeam.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView() {
        mDoctorInfoIvHead = findViewById(R.id.doctor_info_iv_head);
        mDoctorInfoTvName = findViewById(R.id.doctor_info_tv_name);
        mDoctorInfoTvTitle = findViewById(R.id.doctor_info_tv_title);
        mDoctorInfoTvTeam = findViewById(R.id.doctor_info_tv_team);
        // Only the team view gets this listener, which is why onClick handles a single id.
        mDoctorInfoTvTeam.setOnClickListener(this);
        mDoctorInfoTvNoAuth = findViewById(R.id.doctor_info_tv_no_auth);
        mDoctorInfoIvAuth = findViewById(R.id.doctor_info_iv_auth);
        mDoctorInfoTvNoAuthTeam = findViewById(R.id.doctor_info_tv_no_auth_team);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doctor_info_tv_team:
                // Without a fixed team the user must choose one. An empty or not-yet-loaded list
                // shows the hint dialog, whose callback opens MyTeamActivity; otherwise the
                // selection dialog lists groupModels.
                if (StringUtils.isEmpty(team_id)) {
                    if (groupModels == null || groupModels.size() == 0) {
                        new HintDialog(this).setCallBack(item -> {
                            ActivityUtils.startActivity(MyTeamActivity.class);
                        }).show();
                    } else {
                        new SelectTeamDialog(this, groupModels).setCallBack(position -> {
                            // The dialog reports the chosen index as a String, so it is parsed
                            // before indexing groupModels; "2" picks the third team and posts that
                            // team's id.
                            injectDoctor(groupModels.get(Integer.parseInt(position)).getId());
                        }).show();
                    }
                } else {
                    injectDoctor(Integer.parseInt(team_id));
                }
                break;
        }
    }

    private void injectDoctor(int teamId) {
        // Fills both path placeholders, e.g. doctor "42" and team 7 put 42 in place of {user_id}
        // and 7 in place of {team_id}. doctor_id must be non-null here because String.replace
        // rejects a null replacement, so a screen opened by phone needs a successful lookup first.
        String url = Api.POST_TEAM_DOCTOR.replace("{user_id}", doctor_id).replace("{team_id}", teamId + "");
        ServerApi.postData(new TypeToken<StdpResponse>() {
        }, url, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<StdpResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(StdpResponse stdpResponse) {
                        super.onNext(stdpResponse);
                        // Loading is dismissed here and in onError, because this onComplete leaves
                        // it alone.
                        dismissLoading();
                        // Only the OK code leads to the toast, the event and closing the screen;
                        // with any other code the screen stays open.
                        if (stdpResponse.code == Api.OK) {
                            ToastUtils.showShort("添加成功");
                            // Broadcast so that screens subscribed to String events can react to
                            // the addition.
                            EventBus.getDefault().post("patient_add");
                            // If a TeamDetailActivity is in the back stack, only this screen is
                            // finished; otherwise finishToActivity is called for MainActivity.
                            if (ActivityUtils.isActivityExistsInStack(TeamDetailActivity.class)) {
                                ActivityUtils.finishActivity(mAct);
                            } else {
                                ActivityUtils.finishToActivity(MainActivity.class, false);
                            }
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
                    }
                });
    }

}
