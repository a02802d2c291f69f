/*
 * Shows a recording panel at the bottom of the current Activity's content view and passes
 * BaiDuSpeed recognition results on to a TextDialog. One shared instance comes from getInstance.
 * show attaches it, and dismiss detaches it, releases the engine and clears it, so the next
 * getInstance builds a fresh panel. The start button's label acts as its state (start, stop,
 * re-record) and decides which engine call each tap makes. onEvent runs a once-per-second counter
 * from asr.ready that stops recognition after 60 seconds, and keeps final results in voiceResult.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.chinesemedicine.utils.baidu.BaiDuSpeed;
import cn.com.jalrilia.chinesemedicine.utils.baidu.RecogResult;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.LogUtils;

import com.baidu.speech.EventListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * 添加记录时的语音dialog
 */

public class VoiceDialog extends FrameLayout implements View.OnClickListener, EventListener {

    /**
     * The shared panel; dismiss and close set it back to null.
     */
    private static VoiceDialog instance;
    private TextView mDialogAddRecordVoiceStart;
    private TextView mDialogAddRecordVoiceConfirm;
    private TextView mDialogAddRecordVoiceDuration;
    private String content; // 编辑好的内容
    private String voiceResult; // 语音识别结果
    /**
     * Subscription of the seconds counter; it is disposed on stop, on timeout and in dismiss.
     */
    Disposable mDisposable;
    private boolean isShow;

    private DataCallBack<String> callBack = null;

    private BaiDuSpeed baiDuSpeed = null;

    private View mRootView;

    /**
     * Registers itself as the engine's listener before the view is built, so onEvent receives asr
     * events for this panel.
     */
    private VoiceDialog(Context context) {
        super(context);
        baiDuSpeed = new BaiDuSpeed(context);
        if (baiDuSpeed == null)
            return;
        baiDuSpeed.setEventListener(this);
        init();
    }

    /**
     * Builds a panel only when none exists; while one does, the context argument is ignored and
     * the existing panel is returned.
     */
    public static VoiceDialog getInstance(Context context){
        if (instance == null){
            WeakReference<Context> weakReference = new WeakReference<>(context);
            Context context1 = weakReference.get();
            if (context1 != null)
                instance = new VoiceDialog(context1);
        }
        return instance;
    }

    /**
     * Unlike dismiss, this only drops the reference and leaves any attached view and the speech
     * engine as they are.
     */
    public static void close() {
        instance = null;
    }

    public void show(){
        // The context must be an Activity because of the cast; the panel is added full width,
        // wrapping its height, pinned to the bottom.
        ViewGroup content = (ViewGroup) ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        content.addView(instance, layoutParams);
        isShow = true;
    }

    public void dismiss(){
        isShow = false;
        // 倒计时停止
        if (mDisposable != null && !mDisposable.isDisposed())
            mDisposable.dispose();
        // 语言识别结束
        baiDuSpeed.release();
        // The counter is stopped and the engine released first, and then the view is taken off the
        // same content container show used.
        ViewGroup content = (ViewGroup) ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
        content.removeView(instance);
        // Clearing the instance makes the next getInstance build a fresh panel with a new engine.
        instance = null;
    }

    public void setCallBack(DataCallBack<String> callBack) {
        this.callBack = callBack;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * init calls getLayoutId, initView and onAfterView in that order, so subclasses can swap the
     * layout or add steps after the views are bound.
     */
    protected int getLayoutId(){
        return R.layout.dialog_add_record_voice;
    }

    protected void onAfterView(){}

    protected void initView() {
        TextView mDialogAddRecordVoiceCancel = (TextView) mRootView.findViewById(R.id.dialog_add_record_voice_cancel);
        TextView mDialogAddRecordVoiceEdit = (TextView) mRootView.findViewById(R.id.dialog_add_record_voice_edit);
        mDialogAddRecordVoiceDuration = (TextView) mRootView.findViewById(R.id.dialog_add_record_voice_duration);
        mDialogAddRecordVoiceStart = (TextView) mRootView.findViewById(R.id.dialog_add_record_voice_start);
        mDialogAddRecordVoiceConfirm = (TextView) mRootView.findViewById(R.id.dialog_add_record_voice_confirm);

        mDialogAddRecordVoiceCancel.setOnClickListener(this);
        mDialogAddRecordVoiceEdit.setOnClickListener(this);
        mDialogAddRecordVoiceStart.setOnClickListener(this);
        mDialogAddRecordVoiceConfirm.setOnClickListener(this);
    }

    private void init(){
        // Inflated without a parent and added at the end of init; being clickable, the root takes
        // touches instead of letting them reach views behind the panel.
        mRootView = View.inflate(getContext(), getLayoutId(), null);
        mRootView.setClickable(true);
        mRootView.setFocusable(true);
        AutoUtils.auto(mRootView);
        initView();
        onAfterView();
        addView(mRootView);
    }

    public boolean isShowing(){
        return isShow;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // 取消
            case R.id.dialog_add_record_voice_cancel:
                dismiss();
                break;
            // 编辑
            case R.id.dialog_add_record_voice_edit:
                // The panel is dismissed before the edit dialog opens; if that dialog is already
                // showing, nothing more happens.
                dismiss();
                TextDialog editDialog = TextDialog.getInstance(getContext());
                if (editDialog.isShowing())
                    return;
                editDialog.setContent(content);
                editDialog.setCallBack(callBack);
                editDialog.show();
                break;
            // 开始、停止、重录
            case R.id.dialog_add_record_voice_start:
                // The visible label picks the branch: stop ends recognition and shows confirm,
                // re-record restarts it, and any other text starts it.
                String start = mDialogAddRecordVoiceStart.getText().toString();
                if ("停止".equals(start)){
                    // 倒计时停止
                    if (mDisposable != null && !mDisposable.isDisposed())
                        mDisposable.dispose();
                    // 语言识别结束
                    baiDuSpeed.stop();
                    mDialogAddRecordVoiceStart.setText("重录");
                    // 显示完成按钮
                    mDialogAddRecordVoiceConfirm.setVisibility(VISIBLE);
                } else
                if ("重录".equals(start)){
                    // Cancel before start drops the previous session so its results do not carry
                    // over into the new recording.
                    baiDuSpeed.cancel();
                    baiDuSpeed.start();
                    mDialogAddRecordVoiceStart.setText("停止");
                    mDialogAddRecordVoiceConfirm.setVisibility(GONE);
                } else {
                    // 语言识别开始
                    baiDuSpeed.start();
                    mDialogAddRecordVoiceStart.setText("停止");
                    mDialogAddRecordVoiceConfirm.setVisibility(GONE);
                }
                break;
            // 确定
            case R.id.dialog_add_record_voice_confirm:
                dismiss();
                // 语言识别结束
                baiDuSpeed.cancel();
                // 弹出语音识别结果
                TextDialog textDialog = TextDialog.getInstance(getContext());
                if (textDialog.isShowing())
                    return;
                // Opens the edit dialog with the recognised text instead of the preset content,
                // sharing the same callback.
                textDialog.setContent(voiceResult).setCallBack(callBack).show();
                break;
        }
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        LogUtils.d("name:" + name + "; params:" + params);
        // 语言识别准备就绪，开始倒数
        if (name.equals("asr.ready")){
            // interval emits 0, 1, 2 … starting at once; the ticks 0 to 60 are displayed, and the
            // tick 61 ends recognition.
            mDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((seconds) -> {
                        String current;
                        // For example, tick 7 becomes "07" and the label reads 07  \  60, since
                        // the literal holds a single backslash.
                        if (seconds <= 60) {
                            current = seconds + "";
                            if (current.length() == 1) {
                                current = "0" + current;
                            }
                            mDialogAddRecordVoiceDuration.setText(current + "  \\  60");
                        } else {
                            // 倒计时完毕
                            // 判断disposable是否是dispose状态
                            if (!mDisposable.isDisposed()) {
                                // 语言识别结束
                                baiDuSpeed.stop();
                                // Disposing inside the subscriber stops further ticks; the
                                // isDisposed check keeps the stop from running twice.
                                mDisposable.dispose();
                                mDialogAddRecordVoiceStart.setText("重录");
                                // 显示完成按钮
                                mDialogAddRecordVoiceConfirm.setVisibility(VISIBLE);
                            }
                        }
                    });

        } else
        // 临时识别结果
        if (name.equals("asr.partial")){
            // Only a final result is stored, taking the first candidate; intermediate partial
            // results are parsed and ignored.
            RecogResult recogResult = RecogResult.parseJson(params);
            String[] results_recognition = recogResult.getResultsRecognition();
            if (recogResult.isFinalResult()){
                voiceResult = results_recognition[0];
            }
        }
    }
}
