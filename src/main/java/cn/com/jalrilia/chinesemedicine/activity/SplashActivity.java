/*
 * Runs the startup screen. On an empty city table it seeds the table from a bundled JSON file off
 * the main thread. On each start it requests four runtime permissions; once they are granted, it
 * runs a silent update check and a countdown that shows 2, 1, 0 and then calls `login`. If any are
 * denied, it names the missing ones in a dialog that leads to the app's system settings. `login`
 * either opens the main screen right away or first loads the doctor profile and connects the IM
 * client using the saved token.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.Manifest;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.DatabaseManager;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.VersionModel;
import cn.com.jalrilia.chinesemedicine.model.city.ProviceModel;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.chinesemedicine.utils.update.UpdateManager;
import cn.com.jalrilia.chinesemedicine.widget.HintDialog;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AppUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.PermissionUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;
import cn.com.jalrilia.libray.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends StdpActvity{

    /**
     * This is the starting value of the countdown, which emits `TIME_COUNT - n` for n = 0, 1, 2
     * because of `take(3)`: 2, 1, 0. Raising it to 3 without changing `take` would give 3, 2, 1,
     * and 0 would never arrive, so `login` would never run.
     */
    public static final int TIME_COUNT = 2;
    private TextView mTvSplashTimer;
    /**
     * Holds the running countdown's subscription; `onNext` disposes it right after `login` so no
     * further ticks reach the screen.
     */
    Disposable disposable;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // Seeding happens only when the province table has no rows, so it runs on a first launch
        // and is skipped afterwards.
        if(DatabaseManager.getLiteOrm().queryCount(ProviceModel.class)<=0){
            Observable.create(emitter -> {
                StringBuilder builder = new StringBuilder();
                AssetManager assetManager = Utils.getApp().getAssets();
                // The file is read line by line and concatenated without separators, which is
                // harmless for JSON; on an `IOException` the trace is printed and parsing
                // continues with whatever was read.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("citys.json")))) {
                    String line = "";
                    while ((line = br.readLine()) != null){
                        builder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The anonymous `TypeToken` keeps the generic element type so Gson can build
                // `ProviceModel` items instead of untyped maps.
                ArrayList<ProviceModel> models = new Gson().fromJson(builder.toString(),new TypeToken<ArrayList<ProviceModel>>(){}.getType());
                DatabaseManager.getInstance().insertAll(models);
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(list -> {

                });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Request code 1 is used here, and results come back through `onRequestPermissionsResult`,
        // which hands them to `PermissionUtils` so one of the two listener methods below runs.
        PermissionUtils.requestPermissions(SplashActivity.this, 1, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO
        }, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {

                // Unlike the manual check in `SettingActivity`, this check uses the application
                // context and no failure message is shown.
                UpdateManager.create(Utils.getApp())
                        .setUrl(Api.GET_VERSION)
                        .setParser(s -> {
                            // Any parse exception is swallowed and the parser returns null, the
                            // same result as a non-OK response code.
                            try{
                                StdpResponse<VersionModel> response = new Gson().fromJson(s, new TypeToken<StdpResponse<VersionModel>>() {}.getType());
                                if(response.code == Api.OK){
                                    return response.data.getUpdateInfo();
                                }else{
                                    ToastUtils.showShort(response.message);
                                    return null;
                                }
                            } catch (Exception e){

                            }
                            return null;
                        })
                        .setOnFailureListener(e -> {
                        })
                        .check();

                // Counts down TIME_COUNT..0, then logs in
                Observable.interval(0,1, TimeUnit.SECONDS)
                        .take(3)
                        .map(o->(TIME_COUNT - o))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // A countdown from an earlier onStart stops; destroy stops this one.
                                if (disposable != null) {
                                    disposable.dispose();
                                }
                                disposable = d;
                                // Registered with the base class so the countdown is also disposed
                                // along with the screen's other subscriptions.
                                addDisposable(d);
                            }

                            @Override
                            public void onNext(Long aLong) {
                                LogUtils.d("倒计时:"+aLong);
                                // The emitted value is joined to an empty string to get text for
                                // the timer view.
                                mTvSplashTimer.setText(""+aLong);
                                // Ticks arrive at 0 s, 1 s and 2 s, so the value 0 comes on the
                                // third tick, about two seconds after permissions are granted.
                                if(aLong == 0){
                                    login();
                                    disposable.dispose();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {

                // For each recognised denied permission, a line break and a label are appended;
                // unrecognised entries add nothing. With camera and audio denied, the message gets
                // two extra lines.
                String permission = "";
                for(int i = 0;i<deniedPermissions.length;i++){
                    if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(deniedPermissions[i])){
                        permission += "\r\n";
                        permission += "读取内存卡权限";
                    } else if(Manifest.permission.CAMERA.equals(deniedPermissions[i])){
                        permission += "\r\n";
                        permission += "相机权限";
                    } else if(Manifest.permission.CALL_PHONE.equals(deniedPermissions[i])){
                        permission += "\r\n";
                        permission += "拨打400电话权限";
                    } else if(Manifest.permission.RECORD_AUDIO.equals(deniedPermissions[i])){
                        permission += "\r\n";
                        permission += "录制语音权限";
                    }
                }
                new HintDialog(mAct)
                        .setMessage("当前应用还需要以下权限"+permission)
                        .setConfirmMessage("去设置")
                        .setCallBack(o -> {
                            // The confirm action opens this app's system settings page so the user
                            // can grant the permissions there.
                            AppUtils.toSetting(mAct);
                        }).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is required: without it `PermissionUtils` never learns the result, and
        // neither the countdown nor the denial dialog starts.
        PermissionUtils.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }

    @Override
    protected String setTitle() {
        return null;
    }

    public void login(){
        // This is the same "user" store that logout in `SettingActivity` clears, so an empty token
        // here means logged out.
        String token = SPUtils.init(SplashActivity.this,"user").getApiToken();
        // With no saved token, the main screen opens right away and no profile or IM connection is
        // set up.
        if(StringUtils.isEmpty(token)){
            ActivityUtils.startActivity(MainActivity.class);
            ActivityUtils.finishActivity(mAct);
        }else{
            // The token is put into shared state before the profile request is made.
            StdpApplication.TOKEN = token;
            String url = Api.GET_DOCTOR;
            ServerApi.getData(new TypeToken<StdpResponse<DoctorModel>>(){},url,null)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> {
                        showLoading();
                    })
                    .map(response -> response.data)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new StdpObservable<DoctorModel>(){

                        @Override
                        public void onSubscribe(Disposable d) {
                            super.onSubscribe(d);
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(DoctorModel doctorModel) {
                            super.onNext(doctorModel);
                            // The profile is kept in shared state, and `onComplete` reads it back
                            // from there.
                            StdpApplication.doctorModel = doctorModel;
                        }

                        // A failed profile request still moves on to the main screen, but the
                        // profile is not updated and no IM connection is made.
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            LogUtils.e("融云连接"+e.toString());
                            dismissLoading();
                            ActivityUtils.startActivity(MainActivity.class);
                            ActivityUtils.finishActivity(mAct);
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                            dismissLoading();
                            // This reads the profile that `onNext` stored for this response.
                            DoctorModel model = StdpApplication.doctorModel;
                            // An IM connection is attempted only when the profile has a non-empty
                            // IM token; the callbacks only log.
                            if(!StringUtils.isEmpty(model.getRong_token())){
                                RongIM.connect(model.getRong_token(), new RongIMClient.ConnectCallback() {
                                    @Override
                                    public void onTokenIncorrect() {
                                        LogUtils.i(":");
                                    }

                                    @Override
                                    public void onSuccess(String s) {
                                        LogUtils.i("连接成功:"+s);
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        LogUtils.i("连接异常:"+errorCode.getValue());
                                        LogUtils.i("连接异常:"+errorCode.getMessage());
                                    }
                                });
                            }
                            // The main screen opens without waiting for the IM connect callback.
                            ActivityUtils.startActivity(MainActivity.class);
                            ActivityUtils.finishActivity(mAct);
                        }
                    });
        }
    }

    @Override
    protected void initView() {
        mTvSplashTimer = (TextView) findViewById(R.id.tv_splash_timer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }
}
