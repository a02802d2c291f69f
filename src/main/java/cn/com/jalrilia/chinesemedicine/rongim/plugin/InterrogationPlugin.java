/*
 * Adds a button to the chat input bar that asks the server to send the current patient an
 * interrogation form and, if the server accepts, posts a hint line into the chat. onClick builds
 * the request from the signed-in doctor's id and the patient id parsed from the conversation
 * target, shows a blocking progress dialog while it runs and closes it on completion or error.
 * sendHint runs only after an OK reply and reuses the context, target id and conversation type
 * that onClick stored in fields.
 */
package cn.com.jalrilia.chinesemedicine.rongim.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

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
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * Function:融云插件问诊单
 *
 */
public class InterrogationPlugin implements IPluginModule {

    private Context mContext;
    private Conversation.ConversationType mConversationType;
    private String targetId;
    MaterialDialog mDialog;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_chat_inquiry);
    }

    @Override
    public String obtainTitle(Context context) {
        return "问诊单";
    }

    @Override
    public void onClick(Fragment fragment, RongExtension rongExtension) {

        mContext = fragment.getContext();

        // Reads the doctor from the application's static doctorModel, which has to be set before
        // this plugin is clicked.
        String doctorId = StdpApplication.doctorModel.getId() + "";
        targetId = rongExtension.getTargetId();
        // The patient id is the text between the first and second underscore of the target id, so
        // patient_42 yields 42; a target with no underscore throws here.
        String patientId = targetId.split("_")[1];

        mConversationType = rongExtension.getConversationType();

        HttpParams httpParams = new HttpParams();
        httpParams.put("patient_id", patientId);
        httpParams.put("user_id", doctorId);
        httpParams.put("category", "interrogation");
        httpParams.put("type", "universal");

        ServerApi.postData(new TypeToken<StdpResponse>() {
        }, Api.POST_INTERROGATION, httpParams)
                .doOnSubscribe(disposable -> {
                    mDialog = new MaterialDialog.Builder(mContext)
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .content("正在发送问诊单")
                            .progress(true, 100)
                            .build();
                    mDialog.show();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<StdpResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                    }

                    @Override
                    public void onNext(StdpResponse stdpResponse) {
                        super.onNext(stdpResponse);
                        // Any other code sends no hint; the dialog still closes through
                        // onComplete.
                        if (stdpResponse.code == Api.OK) {
                            sendHint();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Both terminal callbacks dismiss the dialog, since an observer receives
                        // at most one of onError or onComplete.
                        mDialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mDialog.dismiss();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void sendHint() {
        // The recipient name comes from the title query parameter of the hosting activity's intent
        // data Uri, so mContext has to be an Activity started with such a Uri; a missing title
        // puts the text null into the hint.
        String title = ((Activity) mContext).getIntent().getData().getQueryParameter("title");
        HintMessage hintMessage = new HintMessage("您已向 " + title + " 发送问诊单");
        Message message = Message.obtain(targetId, mConversationType, hintMessage);
        // The hint goes out as an ordinary message with no push content or data, and the send
        // result is ignored.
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
