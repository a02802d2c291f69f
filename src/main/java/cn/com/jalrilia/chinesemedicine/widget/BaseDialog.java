/*
 * Base for the app's popup dialogs: a subclass supplies a layout id and fills its views, and the
 * base inflates that layout, scales it with AutoUtils and makes the dialog non-cancelable.
 * Inflation and initView run in onCreate, which Dialog calls on the first show, so subclass
 * setters must be called before show to take effect. Back press and dismiss both hide the soft
 * keyboard. Both cast the context to Activity, so the context passed in must be one.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.KeyboardUtils;

public abstract class  BaseDialog extends Dialog {
    protected View  mRootView;
    protected Context  mContext;

    /**
     * Uses the plain option style; the two-argument form below selects the input style instead.
     */
    protected BaseDialog(Context context) {
        super(context,R.style.quick_option_dialog);
        this.mContext = context;
    }

    protected BaseDialog(Context context, boolean isInput) {
        super(context,R.style.quick_option_input_dialog);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = View.inflate(getContext(), getLayoutId(), null);
        AutoUtils.auto(mRootView);
        // initView runs before setContentView, so subclasses bind views through the overridden
        // findViewById, which searches mRootView rather than the window.
        initView();
        onAfterView();
        setContentView(mRootView);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * 隐藏键盘
     */
    @Override
    public void onBackPressed() {
        // A back press while the keyboard is up only closes the keyboard. A later press reaches
        // the default handling, which leaves the dialog open because it is not cancelable.
        if (KeyboardUtils.isSoftInputVisible((Activity) mContext)) {
            KeyboardUtils.hideSoftInput((Activity) mContext);
        }else {
            super.onBackPressed();

        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (KeyboardUtils.isSoftInputVisible((Activity) mContext)) {
            KeyboardUtils.hideSoftInput((Activity) mContext);
        }
    }

    @Override
    public void show() {
        super.show();
        setCanceledOnTouchOutside(false);
    }

    protected abstract int getLayoutId();

    protected abstract void onAfterView();

    protected abstract void initView();

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T findViewById(int id) {
        // Works only after onCreate has inflated mRootView.
        return (T) mRootView.findViewById(id);
    }
}
