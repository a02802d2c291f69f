package cn.com.jalrilia.chinesemedicine.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.libray.utils.AutoUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base activity, twin of BaseStdpFragment: onBeforeView, layout, optional toolbar views, initView,
 * scaling, EventBus registration, then onAfterView. Loading dialog and disposables end with it.
 */
public abstract class StdpActvity extends SupportActivity {

    protected Activity mAct;
    protected TextView mTitleTv, mRightIv;
    protected ImageView mLeftIv;
    private MaterialDialog dialog;
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = this;
        onBeforeView();
        if (isTranslucentStatus() != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(getLayoutId());
        // Toolbar views are optional and stay null when the layout lacks them.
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
        AutoUtils.auto(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        // Sticky subscribers fill fields that onAfterView reads, so register first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        onAfterView();
    }

    protected abstract int getLayoutId();
    protected abstract String setTitle();
    protected abstract int isTranslucentStatus();
    protected abstract void onBeforeView();
    protected abstract void initView();
    protected abstract void onAfterView();

    @Subscribe
    public void onEventMainThread(StdpEvent event) {

    }

    public void showLoading() {
        // At most one loading dialog is shown at a time.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mAct);
        builder.progress(true, 0);
        dialog = builder.build();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismissLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void addDisposable(Disposable d) {
        if (this.compositeDisposable == null) {
            this.compositeDisposable = new CompositeDisposable();
        }
        this.compositeDisposable.add(d);
    }

    public void dispose() {
        if (this.compositeDisposable != null) {
            this.compositeDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        dispose();
        dismissLoading();
        super.onDestroy();
    }
}
