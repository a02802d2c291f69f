/*
 * Base fragment that wires a screen's layout, optional toolbar, event-bus registration, loading
 * dialog, Rx subscriptions and login/verification gating. onCreateView calls onBeforeView,
 * inflates getLayoutId, binds any toolbar views, then runs initView, AutoUtils.auto and
 * onAfterView in that order. lazyLoad fires once the view exists and the fragment is marked
 * visible, triggered from onViewCreated or setUserVisibleHint. Subscriptions added through
 * addDisposable are disposed in onDestroy, and the bus registration made in onAttach is undone in
 * onDetach.
 */
package cn.com.jalrilia.chinesemedicine.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.activity.AuthActivity;
import cn.com.jalrilia.chinesemedicine.activity.LoginActivity;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseStdpFragment extends SupportFragment {

    protected TextView mTitleTv, mRightIv;
    protected ImageView mLeftIv;
    private MaterialDialog dialog;
    private View mRootView;
    protected boolean isInit = false;
    protected boolean isLoad = false;
    private CompositeDisposable compositeDisposable;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The check keeps a re-attach from registering twice, which EventBus would reject with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        onBeforeView();
        mRootView = inflater.inflate(getLayoutId(), container, false);
        // Each toolbar view is optional: layouts without it give null, and the null checks below
        // skip it.
        mTitleTv = (TextView) findViewById(R.id.toolbar_title_tv);
        mLeftIv = (ImageView) findViewById(R.id.toolbar_left_iv);
        mRightIv = (TextView) findViewById(R.id.toolbar_right_iv);
        if (mTitleTv != null) {
            mTitleTv.setText(setTitle());
        }
        if (mLeftIv != null) {
            mLeftIv.setOnClickListener(view -> onBackPressedSupport());
        }
        initView();
        AutoUtils.auto(mRootView);
        onAfterView();
        return mRootView;
    }

    protected abstract int getLayoutId();
    protected abstract void initView();
    protected abstract void onBeforeView();
    protected abstract void onAfterView();
    protected abstract String setTitle();

    protected <T extends View> T findViewById(@IdRes int id) {
        return mRootView.findViewById(id);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isInit = true;
        isCanLoadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isCanLoadData();
    }

    /**
     * Example: if the hint turns true before the view exists, isInit is false and nothing happens;
     * onViewCreated then sets isInit and schedules lazyLoad 100 ms later. isLoad only blocks
     * repeat calls inside that 100 ms window, since it is cleared after lazyLoad runs, so each
     * later visible hint loads again.
     */
    private void isCanLoadData() {
        if (!isInit) {
            return;
        }
        if (!isLoad && getUserVisibleHint()) {
            isLoad = true;
            new Handler().postDelayed(() -> {
                lazyLoad();
                isLoad = false;
            }, 100);
        }
    }

    protected abstract void lazyLoad();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both flags means a recreated view goes through the lazy-load check afresh.
        isInit = false;
        isLoad = false;
    }

    @Override
    public void onDestroy() {
        dispose();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEventMainThread(StdpEvent event){

    }

    public void showLoading(){

        // Returns early while a dialog is already showing, so repeated calls never stack dialogs;
        // a dismissed one is replaced by a new indeterminate dialog that does not cancel on
        // outside touch.
        if (dialog != null && dialog.isShowing()){
            return;
        }
        MaterialDialog.Builder builder =  new MaterialDialog.Builder(_mActivity);
        builder.progress(true, 0);
        dialog = builder.build();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismissLoading(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * The container is created on first use; once dispose has run in onDestroy, RxJava disposes
     * any newly added Disposable at once.
     */
    public void addDisposable(Disposable d){
        if(this.compositeDisposable == null){
            this.compositeDisposable = new CompositeDisposable();
        }
        this.compositeDisposable.add(d);
    }

    public void dispose(){
        if(this.compositeDisposable != null){
            this.compositeDisposable.dispose();
        }
    }

    protected void startActivity(Class activity){
        if (isStartActivity()) {
            ActivityUtils.startActivity(activity);
        }
    }

    /**
     * Without a token or doctor model, this opens login and finishes the host activity; an
     * unverified doctor gets a dialog offering the auth screen. Returns true only when both checks
     * pass.
     */
    protected boolean isStartActivity(){
        if (StringUtils.isEmpty(StdpApplication.TOKEN) || StdpApplication.doctorModel == null){
            ActivityUtils.startActivity(LoginActivity.class);
            ActivityUtils.finishActivity(_mActivity);
            return false;
        }

        if (!StdpApplication.doctorModel.isIs_verified()){
            new MaterialDialog.Builder(_mActivity)
                    .content("此功能需认证方可使用")
                    .positiveText("去认证")
                    .negativeText("取消")
                    .onPositive((materialDialog, which) -> {
                        ActivityUtils.startActivity(AuthActivity.class);
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Same two checks as isStartActivity, but with no navigation, finishing or dialogs.
     */
    protected boolean isStartActivityNoDialog(){
        if (StringUtils.isEmpty(StdpApplication.TOKEN) || StdpApplication.doctorModel == null){
            return false;
        }

        if (!StdpApplication.doctorModel.isIs_verified()){
            return false;
        }

        return true;
    }

}
