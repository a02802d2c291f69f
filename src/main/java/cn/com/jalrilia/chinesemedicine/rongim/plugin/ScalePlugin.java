/*
 * Adds a scale button to the Rong IM extension bar that sends one of four questionnaires to a
 * patient. onClick captures the conversation and opens a single-choice dialog, and picking an item
 * calls sendScale. sendScale posts the choice to the server while a blocking progress dialog is
 * shown. When the server answers with the OK code, sendHint posts a hint message into the same
 * conversation that names the recipient and the scale. No activity is started here, so
 * onActivityResult has nothing to handle.
 */
package cn.com.jalrilia.chinesemedicine.rongim.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.rongim.message.HintMessage;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class ScalePlugin implements IPluginModule {
    private Context mContext;
    private Conversation.ConversationType conversationType;
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_chat_liangbiao);
    }

    @Override
    public String obtainTitle(Context context) {
        return "量表";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        mContext = currentFragment.getActivity();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        // The target id must contain an underscore, and the part after the first one is sent as
        // the patient id; for example "patient_42" gives "42". If there is no underscore, this
        // throws before the dialog opens.
        final String patient_id = targetId.split("_")[1];
        // The user id comes from the doctor model held by StdpApplication, converted to a string.
        final String user_id = StdpApplication.doctorModel.getId() + "";

        new MaterialDialog.Builder(mContext)
                .title("量表")
                .items("前列腺炎", "抑郁症", "焦虑症", "失眠症")
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        sendScale(patient_id, user_id, text.toString());
                        return true;
                    }
                })
                .negativeText("取消")
                .positiveText("确定")
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Progress dialog built in doOnSubscribe and dismissed when the request ends. The subscribe
     * step and the observer share it through this field.
     */
    MaterialDialog mDialog;

    private void sendScale(String patient_id, String user_id, final String str) {
        HttpParams params = new HttpParams();
        params.put("patient_id", patient_id);
        params.put("user_id", user_id);
        params.put("category", "measure");
        // Maps the dialog label to the server's type code. A label outside these four adds no type
        // parameter.
        if (str.equalsIgnoreCase("前列腺炎"))
            params.put("type", "prostatitis");
        else if (str.equalsIgnoreCase("焦虑症"))
            params.put("type", "anxiety");
        else if (str.equalsIgnoreCase("抑郁症"))
            params.put("type", "depressed");
        else if (str.equalsIgnoreCase("失眠症"))
            params.put("type", "anhypnia");
        ServerApi.postData(new TypeToken<StdpResponse>() {
                }, Api.POST_INTERROGATION
                , params)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        mDialog = new MaterialDialog.Builder(mContext)
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .content("正在发送" + str + "量表")
                                .progress(true, 100)
                                .build();
                        mDialog.show();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<StdpResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                    }

                    @Override
                    public void onNext(StdpResponse stdpResponse) {
                        super.onNext(stdpResponse);
                        // The hint is sent only on the OK code. Other codes get only the
                        // StdpObservable base handling.
                        if (stdpResponse.code == Api.OK) {
                            sendHint(str);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // A request ends with either an error or completion, so the dialog is
                        // dismissed on both paths.
                        mDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mDialog.dismiss();
                    }
                });
    }

    private void sendHint(String str) {
        // The recipient name comes from the title query parameter of the URI that started the
        // conversation activity. This requires mContext to be that activity and its intent to
        // carry a data URI.
        Uri uri = ((Activity) mContext).getIntent().getData();
        String title = uri.getQueryParameter("title");
        HintMessage hintMessage = new HintMessage("您已向 " + title + " 发送了" + str + "量表");
        Message message = Message.obtain(targetId, conversationType, hintMessage);
        // Push content and push data are null. The callbacks are empty, so the outcome of the hint
        // send is not reported.
        RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }
}
