/*
 * Base class for bottom pop-up windows: a subclass supplies a layout id and two setup hooks, and
 * the constructor inflates and configures the content. show anchors the pop-up to the hosting
 * activity's content view and fades the activity window to half opacity, and dismissal fades it
 * back. The Context passed in must be an Activity, since show and the fade both cast it to one.
 */
package cn.com.jalrilia.chinesemedicine.base;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.com.jalrilia.libray.utils.AutoUtils;

public abstract class BasePopwindow extends PopupWindow {

    protected Context mContext;
    protected View mRootView;

    public BasePopwindow(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Runs from the constructor, so initView and onAfterView execute before any subclass field
     * initializer or subclass constructor body; the root view is inflated first so both hooks can
     * look up child views.
     */
    private void init() {
        mRootView = View.inflate(mContext, getLayoutId(), null);
        AutoUtils.auto(mRootView);
        initView();
        onAfterView();
        setContentView(mRootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Every dismissal fades the activity window back from 0.5 to 1.0 opacity.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpa(false);
            }
        });
    }

    protected abstract int getLayoutId();
    protected abstract void initView();
    protected abstract void onAfterView();

    public <T extends View> T findViewById(int id){
        return (T) mRootView.findViewById(id);
    }

    public void show(){
        showAtLocation(((Activity) mContext).getWindow().getDecorView().<View>findViewById(android.R.id.content),
                Gravity.CENTER| Gravity.BOTTOM, 0, 0);
        setWindowAlpa(true);
    }

    /**
     * out=true animates the window alpha from 1.0 to 0.5 over 400 ms, and false animates it from
     * 0.5 back to 1.0; below API 11 nothing changes because ValueAnimator is not available there.
     */
    public void setWindowAlpa(boolean out){
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        final Window window = ((Activity) mContext).getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ValueAnimator animator;
        if (out)
            animator = ValueAnimator.ofFloat(1.0F, 0.5F);
        else
            animator = ValueAnimator.ofFloat(0.5F, 1.0F);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @TargetApi(11)
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                lp.alpha = alpha;
                window.setAttributes(lp);
            }
        });
        animator.start();
    }
}
