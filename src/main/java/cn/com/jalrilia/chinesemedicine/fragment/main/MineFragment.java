package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.activity.AuthActivity;
import cn.com.jalrilia.chinesemedicine.activity.LoginActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyInfoActivity;
import cn.com.jalrilia.chinesemedicine.activity.MyTeamActivity;
import cn.com.jalrilia.chinesemedicine.activity.QrCodeActivity;
import cn.com.jalrilia.chinesemedicine.activity.SettingActivity;
import cn.com.jalrilia.chinesemedicine.activity.UtilActivity;
import cn.com.jalrilia.chinesemedicine.base.BaseStdpFragment;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.chinesemedicine.widget.CharAvatarView;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Profile tab with three states. Logged out (set by lazyLoad), unverified and verified (both set
 * by handleResponse).
 */
public class MineFragment extends BaseStdpFragment implements View.OnClickListener {

    private TextView mMineTvSetting;
    private CharAvatarView mMineTvHead;
    private TextView mMineTvName,
            mMineTvTitle,
            mMineTvHospital;
    private TextView mMineTvQrcode,
            mMineTvAuth,
            mMineTvTeam,
            mMineTvUtil;
    private TextView mMineTvTeamMsg;
    private TextView mMineTvTeamCount;

    /**
     * Verification status code. 3 means verification is under way: the auth entry then opens
     * MyInfoActivity instead of AuthActivity.
     */
    private int status = 0;

    public static MineFragment newInstance() {
        Bundle bundle = new Bundle();
        MineFragment mineFragment = new MineFragment();
        mineFragment.setArguments(bundle);
        return mineFragment;
    }

    /**
     * Reloads only after an onPause has set isLoad. Clearing the flag makes one resume cause at
     * most one reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isLoad) {
            lazyLoad();
            isLoad = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isLoad = true;
    }

    @Override
    protected void initView() {
        mMineTvSetting = findViewById(R.id.mine_tv_setting);
        mMineTvHead = findViewById(R.id.mine_tv_head);
        mMineTvName = findViewById(R.id.mine_tv_name);
        mMineTvTitle = findViewById(R.id.mine_tv_title);
        mMineTvHospital = findViewById(R.id.mine_tv_hospital);
        mMineTvQrcode = findViewById(R.id.mine_tv_qrcode);
        mMineTvAuth = findViewById(R.id.mine_tv_auth);
        mMineTvTeam = findViewById(R.id.mine_tv_team);
        mMineTvTeamMsg = findViewById(R.id.mine_tv_team_msg);
        mMineTvTeamCount = findViewById(R.id.mine_tv_team_count);
        mMineTvUtil = findViewById(R.id.mine_tv_util);
        mMineTvSetting.setOnClickListener(this);
        mMineTvQrcode.setOnClickListener(this);
        mMineTvAuth.setOnClickListener(this);
        mMineTvTeam.setOnClickListener(this);
        mMineTvUtil.setOnClickListener(this);

        // Counts unread GROUP conversations only. The badge changes on success only when the
        // doctor has a non-empty rong token; otherwise it keeps its current state.
        RongIM.getInstance().getUnreadCount(new RongIMClient.ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                if (StdpApplication.doctorModel != null && !StringUtils.isEmpty(StdpApplication.doctorModel.getRong_token())) {
                    if (integer > 0) {
                        // Caps the badge text, e.g. 150 unread shows "99+" and 7 shows "7".
                        if (integer > 99)
                            mMineTvTeamMsg.setText("99+");
                        else
                            mMineTvTeamMsg.setText(integer + "");
                        mMineTvTeamMsg.setVisibility(View.VISIBLE);
                    } else {
                        mMineTvTeamMsg.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                mMineTvTeamMsg.setVisibility(View.GONE);
            }
        }, Conversation.ConversationType.GROUP);
    }

    /**
     * Fetches the doctor with teams_count and rong_token. The request runs on the io scheduler and
     * the result is delivered on the main thread, where the views are touched.
     */
    private void getDoctor() {
        Log.e("融云连接", "getDoctor");
        ServerApi.getData(new TypeToken<StdpResponse<DoctorModel>>() {
                }, Api.GET_DOCTOR, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                })
                .map(stdpResponse -> stdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<DoctorModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        // The subscription is handed to addDisposable.
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(DoctorModel doctorModel) {
                        super.onNext(doctorModel);
                        // Stored app-wide first, because handleResponse reads the model back from
                        // StdpApplication, not from the argument.
                        StdpApplication.doctorModel = doctorModel;
                        handleResponse();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Only one of onError or onComplete fires, so both dismiss the loading
                        // state.
                        dismissLoading();
                        Log.e("融云连接", e.toString());
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }


    /**
     * EventBus delivers any posted String here on the main thread. Only "refresh_user", in any
     * letter case, triggers a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(String refresh) {
        if ("refresh_user".equalsIgnoreCase(refresh)) {
            lazyLoad();
        }
    }

    private void handleResponse() {
        Log.e("融云连接", "handleResponse");
        DoctorModel doctorModel = StdpApplication.doctorModel;
        if (doctorModel != null && doctorModel.isIs_verified()) {
            // Calls connect only when not already CONNECTED, so repeated refreshes do not connect
            // again.
            if (RongIM.getInstance().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
                RongIM.connect(doctorModel.getRong_token(), new RongIMClient.ConnectCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Log.e("融云连接", "onSuccess");
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        Log.e("融云连接", "onError" + errorCode);
                    }

                    @Override
                    public void onTokenIncorrect() {

                    }
                });
            }


            // IM user ids take the form "user_" + id, e.g. id 42 becomes "user_42". This refreshes
            // the cached name and avatar shown in conversations.
            RongIM.getInstance().refreshUserInfoCache(new UserInfo("user_" + doctorModel.getId(), doctorModel.getName(), StringUtils.isEmpty(doctorModel.getAvatar()) ? null : Uri.parse(doctorModel.getAvatar())));
            // With no avatar URL, the CharAvatarView shows the name as text.
            if (StringUtils.isEmpty(doctorModel.getAvatar()))
                mMineTvHead.setText(doctorModel.getName());
            else
                GlideApp.with(_mActivity).load(doctorModel.getAvatar()).into(mMineTvHead);

            mMineTvAuth.setVisibility(View.VISIBLE);
            mMineTvName.setText(StringUtils.formatStr(doctorModel.getName(), 8));
            mMineTvName.setSingleLine(true);
            mMineTvName.setEllipsize(TextUtils.TruncateAt.END);
            mMineTvTitle.setSingleLine(true);
            mMineTvName.setOnClickListener(view -> {
                if (doctorModel.isIs_verified() || status == 3) {
                    ActivityUtils.startActivity(MyInfoActivity.class);
                } else {
                    ActivityUtils.startActivity(AuthActivity.class);
                }
            });
            mMineTvTitle.setEllipsize(TextUtils.TruncateAt.END);
            mMineTvTitle.setText("| " + doctorModel.getTitle());
            mMineTvHospital.setText(doctorModel.getHospital());
            // Team count appears in brackets, e.g. 3 shows "(3)". Zero shows nothing.
            if (doctorModel.getTeams_count() == 0) {
                mMineTvTeamCount.setText("");
            } else {
                mMineTvTeamCount.setText("(" + doctorModel.getTeams_count() + ")");
            }
        } else {
            // Not verified, or no model at all.
            GlideApp.with(this)
                    .load(R.drawable.ic_mine_verified)
                    .into(mMineTvHead);
            String name = StringUtils.formatStr(doctorModel.getName(), 8);
            status = doctorModel.getStatus_code();
            // Status codes below 1 fall back to the int saved under "status" in the "user"
            // preferences.
            if (status < 1) {
                SPUtils spUtils = SPUtils.init(_mActivity, "user");
                status = spUtils.getInt("status");
            }
            String content;
            if (StringUtils.isEmpty(name)) {
                content = name + "用户名\n点击认证您的医生信息";
            } else if (status == 3) {
                content = name + "\n正在认证您的医生信息";
            } else {
                content = name + "\n点击认证您的医生信息";
            }

            // Multi-line because content always holds a newline between the name and the prompt.
            mMineTvName.setSingleLine(false);
            mMineTvAuth.setVisibility(View.GONE);

            mMineTvName.setOnClickListener(v -> ActivityUtils.startActivity(AuthActivity.class));
            // st marks the prompt to colour. Both prompts are 4 characters, so [st, st + 4) covers
            // exactly one. For the name "AB": content is "AB\n点击认证…", st = 3, span 3..7.
            int st;
            if (content.contains("点击认证")) {
                st = content.indexOf("点击认证");
            } else {
                st = content.indexOf("正在认证");
            }
            SpannableStringBuilder text = new SpannableStringBuilder(content);
            ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.positive_color));
            text.setSpan(redSpan, st, st + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mMineTvName.setText(text);
            mMineTvTitle.setText("");
            mMineTvTeamCount.setText("");
            mMineTvHospital.setText("认证后开启全部功能");
            mMineTvName.setOnClickListener(v -> ActivityUtils.startActivity(AuthActivity.class));
        }
    }

    /**
     * Posted 100 ms later on a Handler for the calling thread's looper. The null check covers
     * calls made before initView.
     */
    public void refreshCount(int newGroup) {
        new Handler().postDelayed(() -> {
            if (mMineTvTeamMsg != null) {
                if (newGroup > 0) {
                    if (newGroup > 99)
                        mMineTvTeamMsg.setText("99+");
                    else
                        mMineTvTeamMsg.setText(newGroup + "");
                    mMineTvTeamMsg.setVisibility(View.VISIBLE);
                } else {
                    mMineTvTeamMsg.setVisibility(View.GONE);
                }
            }
        }, 100);
    }

    @Override
    protected void lazyLoad() {
        // Fetches only with a non-empty token and an existing doctor model; otherwise shows the
        // login prompt.
        if (!StringUtils.isEmpty(StdpApplication.TOKEN) && StdpApplication.doctorModel != null) {
            getDoctor();
        } else {
            GlideApp.with(this)
                    .load(R.drawable.ic_mine_login)
                    .into(mMineTvHead);
            mMineTvName.setText("点击登录");
            mMineTvTitle.setText("");
            mMineTvAuth.setVisibility(View.GONE);
            mMineTvTeamCount.setText("");
            mMineTvName.setOnClickListener(v -> {
                // Logging in also finishes MainActivity.
                ActivityUtils.startActivity(LoginActivity.class);
                ActivityUtils.finishActivity(MainActivity.class);
            });
            mMineTvHospital.setText("登录并认证后开启全部功能");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mine_tv_setting:
                ActivityUtils.startActivity(SettingActivity.class);
                break;
            case R.id.mine_tv_qrcode:
                startActivity(QrCodeActivity.class);
                break;
            case R.id.mine_tv_auth:
                DoctorModel doctorModel = StdpApplication.doctorModel;
                // Status 3 opens the info page as if the doctor were already verified.
                if ((doctorModel != null && doctorModel.isIs_verified()) || status == 3) {
                    ActivityUtils.startActivity(MyInfoActivity.class);
                } else {
                    ActivityUtils.startActivity(AuthActivity.class);
                }
                break;
            case R.id.mine_tv_team:
                startActivity(MyTeamActivity.class);
                break;
            case R.id.mine_tv_util:
                startActivity(UtilActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAfterView() {

    }

    @Override
    protected String setTitle() {
        return "我的";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void onBeforeView() {

    }
}
