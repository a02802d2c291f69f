/*
 * Shows the settings screen: a three-row list (user agreement, version, image cache size) and a
 * logout button. `initView` binds the views and hides logout when no token is held. `onAfterView`
 * then builds the rows and dispatches row taps by position: row 0 opens the agreement page, row 1
 * runs a manual update check, and row 2 clears the image disk cache and refreshes the shown size.
 * Logout wipes both preference stores, the shared login state and the IM session, then opens the
 * login screen.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.SettingAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.SettingModel;
import cn.com.jalrilia.chinesemedicine.model.VersionModel;
import cn.com.jalrilia.chinesemedicine.utils.GlideCatchUtil;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.chinesemedicine.utils.update.UpdateManager;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AppUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;

import java.util.ArrayList;

public class SettingActivity extends StdpActvity implements View.OnClickListener{

    private RecyclerView mSettingRvList;
    private TextView mSettingTvLogout;

    /**
     * The order of these rows matters: the click switch and the cache refresh address rows by
     * index 0, 1 and 2.
     */
    protected ArrayList<SettingModel> models = new ArrayList<>();
    private SettingAdapter settingAdapter = null;

    @Override
    protected void onAfterView() {
        // `mSettingRvList` must already be bound by `initView` when this runs, or the layout
        // manager call below fails.
        models.add(new SettingModel("用户协议",""));
        models.add(new SettingModel("版本号","v" + AppUtils.getAppVersionName()));
        // The cache size is read once here, so the row only changes when the clear-cache branch
        // rewrites it.
        models.add(new SettingModel("清除缓存",GlideCatchUtil.getInstance().getCacheSize()));
        settingAdapter = new SettingAdapter(models);
        mSettingRvList.setLayoutManager(new LinearLayoutManager(this));
        // The divider is inset on the left by this scaled value (derived from 30) and has no right
        // inset.
        int margin = (int) AutoUtils.getDisplayTextSize(30);
        mSettingRvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).margin(margin,0).size(2).color(Color.parseColor("#d9d9d9")).build());
        mSettingRvList.setAdapter(settingAdapter);
        // Each case number must match a row's position in `models`, so adding or reordering rows
        // means updating these cases and the index 2 used below.
        settingAdapter.setOnItemClickListener((adapter, view, position) -> {
            switch(position){
                case 0:
                    Bundle bundle = new Bundle();
                    bundle.putString("url",Api.USER_AGREEMENT);
                    bundle.putString("title","用户协议");
                    ActivityUtils.startActivity(bundle,WebViewActivity.class);
                    break;

                case 1:
                    UpdateManager.create(mAct)
                            .setUrl(Api.GET_VERSION)
                            .setParser(s -> {
                                // The response body is parsed into the shared envelope type, and
                                // the update info is returned only when the code equals `Api.OK`.
                                StdpResponse<VersionModel> response = new Gson().fromJson(s, new TypeToken<StdpResponse<VersionModel>>() {}.getType());
                                if(response.code == Api.OK){
                                    return response.data.getUpdateInfo();
                                }else{
                                    // Any other code shows the server's message and returns null
                                    // instead of update info.
                                    ToastUtils.showShort(response.message);
                                    return null;
                                }
                            })
                            .setOnFailureListener(e -> {
                                ToastUtils.showShort(e.toString());
                            })
                            .setManual(true)
                            .check();
                    break;

                case 2:
                    // The cache is cleared inside the source, which then emits once; that single
                    // emission hides the loading view and refreshes row 2.
                    Observable.create(emitter -> {
                        showLoading();
                        GlideCatchUtil.getInstance().clearCacheDiskSelf();
                        emitter.onNext("");
                    }).doOnNext(o -> {
                        dismissLoading();
                        ToastUtils.showShort("清除成功");
                        // The new size is written into the row model so that
                        // `notifyItemChanged(2)` rebinds the row with fresh text.
                        models.get(2).value = GlideCatchUtil.getInstance().getCacheSize();
                        adapter.notifyItemChanged(2);
                    }).observeOn(Schedulers.newThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                    break;
            }
        });
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected String setTitle() {
        return "设置";
    }

    @Override
    protected void initView() {
        mSettingRvList = (RecyclerView) findViewById(R.id.setting_rv_list);
        mSettingTvLogout = (TextView) findViewById(R.id.setting_tv_logout);
        mSettingTvLogout.setOnClickListener(this);
        // The logout button is offered only when a token is held.
        if(StringUtils.isEmpty(StdpApplication.TOKEN)){
            mSettingTvLogout.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setting_tv_logout:

                // Both the default store and the "user" store are cleared; `SplashActivity.login`
                // reads the saved token from "user", so the next start lands logged out.
                SPUtils.init(mAct).clear();
                SPUtils.init(mAct,"user").clear();
                // The in-memory token and doctor profile are reset too, because other screens read
                // them directly from `StdpApplication`.
                StdpApplication.TOKEN = "";
                StdpApplication.doctorModel = null;
                RongIM.getInstance().logout();
                // The login screen is started before the stack is unwound toward `MainActivity`.
                ActivityUtils.startActivity(LoginActivity.class);
                ActivityUtils.finishToActivity(MainActivity.class, true);
                MobclickAgent.onProfileSignOff();
                break;
        }
    }
}
