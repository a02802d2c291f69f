/*
 * Looks up one team by the id passed in the intent, shows its name, and lets the signed-in doctor
 * join it. onAfterView reads team_id and calls getTeam, which fetches the team and fills the name
 * or, when no team comes back, shows a dialog that closes the screen. The add button calls
 * injectDoctor, which posts either a direct add or, when the intent's "qrcode" flag is true, a
 * join request; on success it returns to MainActivity. Both requests register their Disposable
 * with addDisposable. Both show loading on subscribe and hide it once a response or an error
 * arrives.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.exception.StdpException;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class TeamScanResultActivity extends StdpActvity {
    private TextView mTeamScanResultName;
    private MJTextView mTeamScanResultAddTeam;
    /**
     * Starts empty and is overwritten in onAfterView; injectDoctor reuses it, so the button acts
     * on the id the screen was opened with.
     */
    private String team_id = "";
    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // A missing extras bundle throws here; a missing key yields null, and String.replace in
        // getTeam then throws on the null replacement.
        team_id = getIntent().getExtras().getString("team_id");
        getTeam(team_id);

    }

    private void getTeam(String team_id) {
        String url = Api.GET_TEAM_ID;
        // String.replace fills every {team_id} placeholder in the template, e.g. an id of "12"
        // turns each {team_id} into 12.
        url = url.replace("{team_id}",team_id);
        ServerApi.getData(new TypeToken<StdpResponse<GroupModel>>(){},url, null)
                 .doOnSubscribe(disposable -> showLoading())
                 // An answer without a team goes the way of the server's 40400, to onNext(null).
                 .map(groupModelStdpResponse -> {
                     // Turning a null payload into a StdpException keeps null from being emitted
                     // as an item, which RxJava 2's map does not allow.
                     if (groupModelStdpResponse.data == null)
                         throw new StdpException(groupModelStdpResponse.message, Api.NOT_FOUND);
                     return groupModelStdpResponse.data;
                 })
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
                         // The dialog can't be dismissed by an outside touch or by back, so the
                         // only way out is the positive button, which finishes this activity.
                         if (groupModel != null){
                             mTeamScanResultName.setText(groupModel.getName());
                         }else
                             new MaterialDialog.Builder(mAct)
                                     .content("未找到该团队")
                                     .positiveText("确定")
                                     .canceledOnTouchOutside(false)
                                     .cancelable(false)
                                     .onPositive((dialog, which) -> ActivityUtils.finishActivity(mAct))
                                     .show();
                     }

                     @Override
                     public void onError(Throwable e) {
                         super.onError(e);
                         // Loading is hidden on both error and completion, since either one ends
                         // the stream.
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
    protected void initView() {
        mTeamScanResultName = findViewById(R.id.team_scan_result_name);
        mTeamScanResultAddTeam = findViewById(R.id.team_scan_result_add_team);
        mTeamScanResultAddTeam.setOnClickListener((view) -> injectDoctor());
    }

    private void injectDoctor() {
        String url = Api.POST_TEAM_DOCTOR;
        // The doctor's id comes from the static StdpApplication.doctorModel, which must be set
        // before the button is pressed.
        url = url.replace("{user_id}",""+ StdpApplication.doctorModel.getId()).replace("{team_id}",team_id);
        // Opened from a scanned QR code: send a join request instead of adding directly
        boolean applyTeam = getIntent().getExtras().getBoolean("qrcode",false);
        // When the flag is true, the direct-add URL built above is discarded and only {id} in
        // POST_APPLY_TEAM is filled; the flag defaults to false when the extra is absent.
        if (applyTeam){
            url = Api.POST_APPLY_TEAM.replace("{id}",team_id);
        }
        // Unlike getTeam, this chain sets subscribeOn(Schedulers.io()), so the post is subscribed
        // on an IO thread; observeOn brings the result back to the main thread.
        ServerApi.postData(new TypeToken<StdpResponse>(){},url,null)
                 .subscribeOn(Schedulers.io())
                 .doOnSubscribe(disposable -> showLoading())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new StdpObservable<StdpResponse>(){
                     @Override
                     public void onSubscribe(Disposable d) {
                         super.onSubscribe(d);
                         addDisposable(d);
                     }

                     @Override
                     public void onNext(StdpResponse stdpResponse) {
                         super.onNext(stdpResponse);
                         // Loading is dismissed on the response itself, because onComplete here
                         // only calls super.
                         dismissLoading();
                         // A code other than Api.OK shows the server's message and keeps the
                         // screen open; on Api.OK the app returns to MainActivity via
                         // ActivityUtils.finishToActivity.
                         if (stdpResponse.code != Api.OK)
                             ToastUtils.showShort(stdpResponse.message);
                         else{
                             ToastUtils.showShort("添加成功");
                             ActivityUtils.finishToActivity(MainActivity.class,false);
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

    @Override
    protected int getLayoutId() {
        return R.layout.activity_team_scan_result;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return "扫一扫";
    }
}
