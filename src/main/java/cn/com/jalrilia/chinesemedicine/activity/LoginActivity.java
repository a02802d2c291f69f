/*
 * Signs a doctor in with a phone number and an SMS code. Sending a code starts a 60-second
 * countdown on the send button, and a new code can be requested only while no countdown is
 * running. A successful login stores the API token and phone in memory and in the "user"
 * preferences; getDoctor then loads the doctor profile, connects to RongIM when a chat token is
 * present and opens MainActivity. Back, skip-login and the agreement link lead to other screens,
 * and a dialog offers a customer-service call behind the CALL_PHONE permission.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.Manifest;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.utils.BadgeUtil;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.chinesemedicine.utils.SpanableUtils;
import cn.com.jalrilia.chinesemedicine.widget.ClearEditText;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.IntentUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.PermissionUtils;
import cn.com.jalrilia.libray.utils.RegexUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends StdpActvity implements View.OnClickListener {

    private ClearEditText mLoginEtPhone;
    private ClearEditText mLoginEtCode;
    private MJTextView mLoginBtnSend;
    private MJTextView mLoginBtnLogin;
    private TextView mLoginTvNoCode;
    private TextView mLoginTvXieyi;
    private TextView mLoginTvNoLogin;
    /**
     * Countdown subscription; null or disposed means no countdown is running, which the send click
     * checks.
     */
    private Disposable mDisposable;
    /**
     * Countdown length in seconds.
     */
    private static final long MAX_TIME = 60;//定时60秒后取消
    /**
     * Cold timer: each subscribe starts a separate countdown from the top.
     */
    private Observable mObservable;
    private Observer mObserver;
    /**
     * Phone last read from the input; handleResponse saves it after a successful login.
     */
    String phone;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected String setTitle() {
        return null;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {

    }

    /**
     * Back opens MainActivity instead of the default back handling, and this screen is not
     * finished here.
     */
    @Override
    public void onBackPressedSupport() {
        ActivityUtils.startActivity(MainActivity.class);
    }

    @Override
    protected void onAfterView() {
        // A stored phone marks an earlier login: its saved api_token is removed and the phone is
        // prefilled. With no stored phone the token entry is left untouched.
        SPUtils utils=SPUtils.init(this, "user");
        String string = utils.getString("phone");
        if(!StringUtils.isEmpty(string)){
            utils.remove("api_token");
            mLoginEtPhone.setText(string);
        }
        initRxJava();
        // Resets the launcher icon badge count.
        BadgeUtil.resetBadgeCount(mAct,R.mipmap.ic_launcher);
    }

    public void initRxJava() {
        // interval emits 0, 1, 2, ... with the first tick at once; take(61) keeps 0 to 60 and map
        // turns them into 60 down to 0, so the button shows 60s first and 0s last before
        // completing. Values are observed on the main thread.
        mObservable = Observable.interval(0, 1, TimeUnit.SECONDS).take(MAX_TIME + 1)
                .map(aLong -> MAX_TIME - aLong)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());


        mObserver = new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Keeps the disposable so the send click and onDestroy can check or stop the
                // countdown; the button is disabled and greyed while it runs.
                mDisposable = d;
                mLoginBtnSend.setClickable(false);
                mLoginBtnSend.setTextColor(Color.parseColor("#999999"));
            }

            @Override
            public void onNext(Long aLong) {
                mLoginBtnSend.setText("获取验证码\n" + String.valueOf(aLong) + "s");
            }

            @Override
            public void onError(Throwable e) {
                // Restores the send button to its clickable default.
                mDisposable.dispose();
                mLoginBtnSend.setClickable(true);
                mLoginBtnSend.setText("获取验证码");
                mLoginBtnSend.setTextColor(getResources().getColor(R.color.positive_color));
            }

            @Override
            public void onComplete() {
                Log.e("TAG", "onComplete");
                // The explicit dispose makes isDisposed true once the countdown ends, which lets
                // the next send click through the mDisposable check.
                mDisposable.dispose();
                mLoginBtnSend.setClickable(true);
                mLoginBtnSend.setText("获取验证码");
                mLoginBtnSend.setTextColor(getResources().getColor(R.color.positive_color));
            }
        };

    }

    /**
     * Binds the views and routes send, login, no-code and skip-login clicks to onClick.
     */
    @Override
    protected void initView() {
        mLoginEtPhone = (ClearEditText) findViewById(R.id.login_et_phone);
        mLoginEtCode = (ClearEditText) findViewById(R.id.login_et_code);
        mLoginBtnSend = (MJTextView) findViewById(R.id.login_btn_send);
        mLoginBtnLogin = (MJTextView) findViewById(R.id.login_btn_login);
        mLoginTvNoCode = (TextView) findViewById(R.id.login_tv_no_code);
        mLoginTvXieyi = (TextView) findViewById(R.id.login_tv_xieyi);
        mLoginTvNoLogin = (TextView) findViewById(R.id.login_tv_no_login);
        mLoginBtnSend.setOnClickListener(this);
        mLoginBtnLogin.setOnClickListener(this);
        mLoginTvNoCode.setOnClickListener(this);
        mLoginTvNoLogin.setOnClickListener(this);
        // The agreement sentence becomes a clickable span that opens WebViewActivity with the
        // agreement URL and title; LinkMovementMethod is needed for the span to receive clicks.
        SpannableString clickableSpan = SpanableUtils.getClickableSpan("登录即代表同意用户协议", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle=new Bundle();
                bundle.putString("url",Api.USER_AGREEMENT);
                bundle.putString("title","用户协议");
                ActivityUtils.startActivity(bundle,WebViewActivity.class);
            }
        });
        mLoginTvXieyi.setText(clickableSpan);
        mLoginTvXieyi.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Checks run in order: empty phone, phone format, then a code that is empty or has
            // non-digits; the login is posted only when all pass.
            case R.id.login_btn_login:
               String code= mLoginEtCode.getText().toString();
               phone=mLoginEtPhone.getText().toString();
               if(StringUtils.isEmpty(phone)){
                   ToastUtils.showShort(R.string.phone_empty);
               }else if(!RegexUtils.isMobileSimple(phone)){
                   ToastUtils.showShort(R.string.phone_error);
               }else if(StringUtils.isEmpty(code) || !TextUtils.isDigitsOnly(code)){
                   ToastUtils.showShort(R.string.code_error);
               }else{
                   HttpParams httpParams=new HttpParams();
                   httpParams.put("phone",phone);
                   httpParams.put("code",code);
                   // The push registration id is sent as device_token, with device_type, only when
                   // it is non-empty.
                   if(!StringUtils.isEmpty(PushAgent.getInstance(mAct).getRegistrationId()))
                   {
                       httpParams.put("device_token",PushAgent.getInstance(mAct).getRegistrationId());//友盟  获取Device token
                       httpParams.put("device_type","android");
                   }
                   // Posts phone and code, unwraps the data map and hands it to handleResponse on
                   // the main thread; an error dismisses loading and shows its message.
                   ServerApi.postData(new TypeToken<StdpResponse<HashMap<String,String>>>(){},Api.POST_LOGIN,httpParams)
                           .subscribeOn(Schedulers.io())
                           .doOnSubscribe(disposable -> showLoading())
                           .map(hashMapStdpResponse -> hashMapStdpResponse.data)
                           .observeOn(AndroidSchedulers.mainThread())
                           .subscribe(new Observer<HashMap<String,String>>() {
                               @Override
                               public void onSubscribe(Disposable d) {
                                   addDisposable(d);
                               }

                               @Override
                               public void onNext(HashMap<String,String> bean) {
                                      handleResponse(bean);
                               }

                               @Override
                               public void onError(Throwable e) {
                                      dismissLoading();
                                      ToastUtils.showShort(e.getMessage());
                               }

                               @Override
                               public void onComplete() {
                                      dismissLoading();
                               }
                           });
               }
                break;
            case R.id.login_btn_send:
                phone = mLoginEtPhone.getText().toString();
                if (StringUtils.isEmpty(phone)) {
                    ToastUtils.showShort(R.string.phone_empty);
                } else if (!RegexUtils.isMobileSimple(phone)) {
                    ToastUtils.showShort(R.string.phone_error);
                } else if (mDisposable == null || (mDisposable != null && mDisposable.isDisposed())) {
                    //发送验证码
                    HttpParams params=new HttpParams();
                    params.put("phone",phone);
                    // The response is read as a raw StdpResponse; a non-null response always has
                    // its message shown, and the countdown starts only when its code equals
                    // Api.OK.
                    ServerApi.getData(new TypeToken<StdpResponse>(){},Api.GET_CODE,params)
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe(disposable -> showLoading())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<StdpResponse>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    addDisposable(d);
                                }

                                @Override
                                public void onNext(StdpResponse bean) {
                                      if(bean!=null){
                                          ToastUtils.showShort(bean.message);
                                          if(bean.code==Api.OK){
                                              //开始倒计时
                                              mObservable.subscribe(mObserver);
                                          }
                                      }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    dismissLoading();
                                    ToastUtils.showShort(e.getMessage());
                                }

                                @Override
                                public void onComplete() {
                                    dismissLoading();
                                }
                            });
                }
                break;
            case R.id.login_tv_no_code:
                // Asks to confirm a call to customer service; the call needs CALL_PHONE, requested
                // with request code 1, and a denial only shows a toast pointing to the settings.
                new MaterialDialog.Builder(this)
                        .content("拨打客服电话400-0000000")
                        .positiveText("拨打")
                        .onPositive((dialog, which) -> PermissionUtils.requestPermissions(this, 1, new String[]{Manifest.permission.CALL_PHONE},
                                new PermissionUtils.OnPermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        ActivityUtils.startActivity(IntentUtils.getCallIntent("4000000000"));
                                    }

                                    @Override
                                    public void onPermissionDenied(String[] deniedPermissions) {
                                        ToastUtils.showShort("请在设置中打开允许播打电话权限");
                                    }
                                }))
                        .negativeText("取消")
                        .show();
                break;
            case R.id.login_tv_no_login:
                // Skipping login opens MainActivity and closes this screen.
                ActivityUtils.startActivity(MainActivity.class);
                ActivityUtils.finishActivity(mAct);
                break;
            default:
                break;
        }
    }
    /**
     * Loads the doctor profile after login. onNext stores it in StdpApplication.doctorModel, signs
     * the doctor id into Umeng analytics and, when a chat token is present, connects RongIM.
     * Navigation happens in onComplete and does not wait for the RongIM connection, which reports
     * through its own callback. On error, loading is dismissed and the user stays on this screen.
     */
    private void getDoctor(){
        ServerApi.getData(new TypeToken<StdpResponse<DoctorModel>>(){}, Api.GET_DOCTOR,null)
                .subscribeOn(Schedulers.io())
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
                        StdpApplication.doctorModel=doctorModel;
                        MobclickAgent.onProfileSignIn(doctorModel.getId()+"");//友盟统计登录账号
                        if(!StringUtils.isEmpty(doctorModel.getRong_token())){
                           Log.e("融云连接","token received");
                           RongIM.connect(doctorModel.getRong_token(), new RongIMClient.ConnectCallback() {
                               @Override
                               public void onTokenIncorrect() {
                                   LogUtils.i(":");
                               }

                               @Override
                               public void onSuccess(String s) {
                                   LogUtils.i("连接成功:"+s);
                                   // After connecting, the current chat user is set with id
                                   // "user_" plus the doctor id, the name, and the avatar as a
                                   // Uri, or null when it is empty; doctor 12 becomes user_12.
                                   RongIM.getInstance().setCurrentUserInfo(new UserInfo("user_"+doctorModel.getId(),doctorModel.getName(), StringUtils.isEmpty(doctorModel.getAvatar()) ? null : Uri.parse(doctorModel.getAvatar())));
                               }

                               @Override
                               public void onError(RongIMClient.ErrorCode errorCode) {
                                   LogUtils.i("连接异常:"+errorCode);
                               }
                           });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                        LogUtils.e("融云连接"+e.toString());
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        Log.e("融云连接","onComplete");
                        // The string "refresh_user" is posted on the default EventBus, then
                        // MainActivity opens and this screen closes.
                        EventBus.getDefault().post("refresh_user");
                        ActivityUtils.startActivity(MainActivity.class);
                        ActivityUtils.finishActivity(mAct);
                    }
                });
    }

    /**
     * Stores api_token in StdpApplication.TOKEN and in the "user" preferences together with the
     * phone, which onAfterView prefills on the next visit, and only then requests the profile.
     */
    private void handleResponse(HashMap<String,String> map) {
        String rong_token=map.get("rong_token");
        String api_token=map.get("api_token");
        StdpApplication.TOKEN=api_token;
        SPUtils utils=SPUtils.init(this, "user");
        utils.put("api_token",api_token);
        utils.put("phone",phone);
        getDoctor();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to PermissionUtils lets it invoke the listener given in the customer-service
        // dialog.
        PermissionUtils.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running countdown so it no longer updates the button once the screen is
        // destroyed.
        if(mDisposable!=null){
            mDisposable.dispose();
        }
    }
}
