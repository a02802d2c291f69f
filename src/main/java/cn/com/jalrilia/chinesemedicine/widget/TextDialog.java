/*
 * A bottom-anchored text entry panel, built as a FrameLayout and placed over the Activity's
 * content view instead of using a window dialog. A single static instance is created by
 * getInstance. show() fills the EditText with content, attaches that instance to
 * android.R.id.content at the bottom, and opens the soft keyboard. dismiss() removes it and clears
 * the static reference, so the next getInstance call builds a new panel. Confirm closes the panel
 * and then passes the typed text to the callback.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.KeyboardUtils;

public class TextDialog extends FrameLayout implements View.OnClickListener {

    private DataCallBack<String> callBack = null;
    private View mRootView;
    private EditText mDialogAddRecordTextContent;
    /**
     * The one live panel. It is cleared by dismiss or close, and recreated by getInstance.
     */
    private static TextDialog instance = null;
    private boolean isShow = false;
    private String content;

    private TextDialog(Context context) {
        super(context);
        init();
    }

    /**
     * Later calls return the same panel whatever context they pass, until dismiss or close clears
     * it.
     */
    public static TextDialog getInstance(Context context) {
        if (instance == null) {
            instance = new TextDialog(context);
        }
        return instance;
    }

    /**
     * Only drops the static reference; unlike dismiss, it does not detach a panel that is showing.
     */
    public static void close() {
        instance = null;
    }

    public TextDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public TextDialog setCallBack(DataCallBack<String> callBack) {
        this.callBack = callBack;
        return this;
    }

    private void init() {
        // The layout is inflated without a parent and then added to this frame. Making the root
        // clickable stops touches from passing through to the views underneath.
        mRootView = inflate(getContext(), getLayoutId(), null);
        mRootView.setClickable(true);
        mRootView.setFitsSystemWindows(true);
        mRootView.setFocusable(true);
        AutoUtils.auto(mRootView);
        initView();
        onAfterView();
        addView(mRootView);
    }

    /**
     * The context must be an Activity, because the panel is attached to its content view.
     */
    public void show() {
        mDialogAddRecordTextContent.setText(content);
        ViewGroup mContentView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // The static instance is what gets attached, so show must be called on the object returned
        // by getInstance before it is dismissed.
        mContentView.addView(instance, params);
        isShow = true;
        // The keyboard is requested only after the EditText is attached to the window.
        KeyboardUtils.showSoftInput(mDialogAddRecordTextContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the panel and is consumed, but only when this view is receiving key
        // events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void dismiss() {
        isShow = false;
        ViewGroup mContentView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        // Clearing instance after removal means a later getInstance builds a fresh panel with
        // empty content and no callback.
        mContentView.removeView(instance);
        instance = null;
    }

    public boolean isShowing() {
        return isShow;
    }

    protected void initView() {
        TextView mDialogAddRecordTextCancel = (TextView) mRootView.findViewById(R.id.dialog_add_record_text_cancel);
        TextView mDialogAddRecordTextConfirm = (TextView) mRootView.findViewById(R.id.dialog_add_record_text_confirm);
        mDialogAddRecordTextContent = (EditText) mRootView.findViewById(R.id.dialog_add_record_text_content);
        mDialogAddRecordTextCancel.setOnClickListener(this);
        mDialogAddRecordTextConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_add_record_text_cancel:
                dismiss();
                break;
            case R.id.dialog_add_record_text_confirm:
                // The EditText is still readable after removal, so closing first and reading
                // afterwards still returns the typed text; the callback must already be set.
                dismiss();
                String content = mDialogAddRecordTextContent.getText().toString();
                callBack.success(content);
                break;
            default:
                break;
        }
    }
    protected int getLayoutId() {
        return R.layout.dialog_add_record_text;
    }
    protected void onAfterView() {
    }
}
