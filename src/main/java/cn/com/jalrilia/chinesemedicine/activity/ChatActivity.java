/*
 * Shows a chat screen for a conversation described by the launching intent's data URI, and adapts
 * the toolbar and extra panels to the kind of target. A team target gets an edit button that opens
 * the team detail screen. A patient target triggers getPatient, and only after that succeeds does
 * getQuestion load the patient's question forms into a collapsible list. Both requests are
 * registered through addDisposable and switch to the main thread before touching views. On destroy
 * the screen posts a refresh event whose code depends on whether a patient id was found.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.QuestionAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.fragment.main.ChatFragment;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.model.question.QuesionModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ChatActivity extends StdpActvity implements View.OnClickListener {


    private TextView              mLayoutChatToPatientContent;
    private TextView              mLayoutChatToPatientHint;
    private TextView              mLayoutChatOpen;

    private ChatFragment          fragment;
    /**
     * Set only when the intent carries a data URI, from its last path segment.
     */
    private Conversation.ConversationType mConversationType;//会话类型
    /**
     * Non-null only for patient conversations, and onDestroy uses it to choose which refresh code
     * to post.
     */
    private String patient_id;
    /**
     * Filled by getPatient and handed to QuestionAdapter, which is why questions are fetched only
     * after the patient arrives.
     */
    private PatientModel patient_model;

    @Override
    protected void onBeforeView () {

    }

    @Override
    protected int isTranslucentStatus () {
        return 0;
    }

    @Override
    protected int getLayoutId () {
        return R.layout.activity_chat;
    }

    @Override
    protected String setTitle () {
        return "";
    }

    @Override
    protected void initView () {
        mLayoutChatToPatientContent = findViewById(R.id.layout_chat_to_patient_content);
        mLayoutChatOpen = findViewById(R.id.chat_tv_open);
    }

    @Override
    protected void onAfterView () {
        // All setup depends on the data URI; without it the screen keeps an empty title, makes no
        // requests, and leaves the right toolbar button unconfigured.
        if (getIntent().getData() != null) {
            final String title = getIntent().getData().getQueryParameter("title");
            final String targetId = getIntent().getData().getQueryParameter("targetId");
            // The last path segment is upper-cased with a fixed locale before the enum lookup, so
            // a segment such as "private" maps to PRIVATE; an unknown segment makes valueOf throw.
            mConversationType = Conversation.ConversationType.valueOf(getIntent().getData().getLastPathSegment().toUpperCase(Locale.US));
            mTitleTv.setText(title);
            // The target id is checked for the team marker before the patient marker, so an id
            // containing both words takes the team branch.
            if(targetId.contains("team")){
                mRightIv.setText("编辑");
                Drawable drawable= getResources().getDrawable(R.drawable.ic_chat_group_edit);
                mRightIv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                mRightIv.setOnClickListener(v -> {
                    Bundle bundle =new Bundle();
                    // substring(5) drops the first five characters, so "team_12" passes "12" as
                    // the team id.
                    bundle.putString("id",targetId.substring(5));
                    ActivityUtils.startActivity(bundle,TeamDetailActivity.class);
                });
            }else if(targetId.contains("patient")){
                // The id is the second underscore-separated part, so "patient_34" gives "34"; this
                // string must later parse as an integer for the add-record button.
                patient_id = targetId.split("_")[1];
                getPatient(patient_id);
            }
        }
    }

    private void getPatient(String patient_id) {
        // The id is URI-encoded into the path placeholder, and the include parameter asks for the
        // can_subsequent flag that onNext checks.
        String url       = Api.GET_PATIENT.replace("{id}", Uri.encode(patient_id))+"?include=can_subsequent";
        ServerApi.getData(new TypeToken<StdpResponse<PatientModel>>() {
        }, url, null).map(response -> response.data).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<PatientModel>() {
                    @Override
                    public void onSubscribe (Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext (PatientModel t) {
                        super.onNext(t);
                        if (t != null) {
                            patient_model =t;
                            // When follow-up is not allowed the user is told the consultation has
                            // ended and the conversation fragment hides its extension; otherwise
                            // the right button becomes the add-record action.
                            if(!patient_model.isCan_subsequent()){
                                ToastUtils.showShort("本次问诊已结束，无法进行回话");
                                ((ChatFragment) getSupportFragmentManager().findFragmentById(R.id.conversation)).hideExtension();
                            }else {
                                mRightIv.setText("添加病历");
                                mRightIv.setOnClickListener(v -> {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("patient_id", Integer.valueOf(patient_id));
                                    Intent intent= new Intent(mAct,PatientInfoActivity.class);
                                    // CLEAR_TOP reuses an existing PatientInfoActivity in the task
                                    // and removes any activities above it, instead of stacking
                                    // another copy.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtras(bundle);
                                    ActivityUtils.startActivity(intent);
                                });
                            }
                            // Runs in both branches, so the question list loads whether or not
                            // follow-up is allowed.
                            getQuestion(patient_id);
                        }
                    }

                    @Override
                    public void onError (Throwable e) {
                        super.onError(e);
                        // Dismisses any loading indicator on failure; getQuestion is then never
                        // called.
                        dismissLoading();
                    }

                    @Override
                    public void onComplete () {
                        super.onComplete();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Code 2 is posted after a patient conversation and code 4 for any other conversation,
        // including a team chat or a launch with no data URI.
        if(!StringUtils.isEmpty(patient_id)){
            EventBus.getDefault().post(new StdpEvent.RefreshEvent(2));
        }else{
            EventBus.getDefault().post(new StdpEvent.RefreshEvent(4));
        }
    }

    private void getQuestion (String patient_id) {
        // The patient id is URI-encoded into the path placeholder before the request.
        String url       = Api.GET_QUESTIONS.replace("{patient_id}", Uri.encode(patient_id));
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<QuesionModel>>>() {
        }, url, null).map(response -> response.data).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<QuesionModel>>() {
                    @Override
                    public void onSubscribe (Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext (ArrayList<QuesionModel> questionModels) {
                        super.onNext(questionModels);
                        // A null list leaves the question panel hidden; an empty list shows the
                        // panel but not the toggle button.
                        if (questionModels != null) {
                            RecyclerView recyclerView     = findViewById(R.id.chat_rv_questions);
                            recyclerView.setVisibility(View.VISIBLE);
                            // patient_model is already set here because this request starts only
                            // from getPatient's onNext.
                            QuestionAdapter questionAdapter = new QuestionAdapter(patient_model,questionModels);
                            recyclerView.setAdapter(questionAdapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(mAct));
                            questionAdapter.setOnItemClickListener((adapter, view, position) -> {
                                QuesionModel item = questionAdapter.getItem(position);
                                Bundle       bundle = new Bundle();
                                bundle.putString("url", item.getUrl());
                                bundle.putString("title", item.getTypeStr());
                                ActivityUtils.startActivity(bundle, WebViewActivity.class);
                            });
                            // The toggle appears only when there is at least one question form,
                            // and it starts in the expanded state.
                            if(questionModels.size()>0){
                                mLayoutChatOpen.setVisibility(View.VISIBLE);
                                mLayoutChatOpen.setText("收起问诊单");
                                mLayoutChatOpen.setOnClickListener((v)->{
                                    // The button's own label holds the state: while it reads the
                                    // collapse label the list is visible, and each click flips
                                    // both the list visibility and the label.
                                    if("收起问诊单".equalsIgnoreCase(mLayoutChatOpen.getText().toString())){
                                        findViewById(R.id.chat_rv_questions).setVisibility(View.GONE);
                                        mLayoutChatOpen.setText("展开问诊单");
                                    }else{
                                        findViewById(R.id.chat_rv_questions).setVisibility(View.VISIBLE);
                                        mLayoutChatOpen.setText("收起问诊单");
                                    }
                                });
                            }
                            recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mAct).build());
                        }
                    }

                    @Override
                    public void onError (Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    @Override
                    public void onComplete () {
                        super.onComplete();
                    }
                });
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onBackPressedSupport () {
        // The conversation fragment gets the back press first; only when it returns false does the
        // activity perform its default back handling.
        if (!((ChatFragment) getSupportFragmentManager().findFragmentById(R.id.conversation)).onBackPressed()) {
            super.onBackPressedSupport();
        }
    }
}
