/*
 * Shows one patient's chart: a header with name, sex, phone and attachment thumbnails, then rows
 * for one detailed record, its prescriptions, and a reverse-ordered course list of the patient's
 * other records. onAfterView reads the intent extras and calls getPatientInfo. handlePatient then
 * picks one record and calls getRecord, and handleResponse turns that result into the shared
 * models list behind RecordPreviewAdapter. The isPreview extra switches between a read-only mode
 * with a team chat button and an editing mode whose follow-up, add-record and edit actions depend
 * on the server's can_subsequent flag. String events on EventBus restart the whole fetch chain,
 * and postSubsequent closes the screen after a successful hand-off.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.RecordImageAdapter;
import cn.com.jalrilia.chinesemedicine.adapter.RecordPreviewAdapter;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.RecordConstant;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.chinesemedicine.model.RecordUIModel;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.chinesemedicine.model.record.RecordModel;
import cn.com.jalrilia.chinesemedicine.widget.MJTextView;
import cn.com.jalrilia.chinesemedicine.widget.SelectFollowDialog;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;
import com.jay.daguerre.Daguerre;
import com.jay.daguerre.internal.PreviewResourceActivity;
import com.jay.daguerre.provider.ImageLoader;
import com.lzy.okgo.model.HttpParams;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every network call here registers its Disposable through addDisposable and pairs showLoading in
 * doOnSubscribe with dismissLoading in onError or onComplete.
 */
public class PatientInfoActivity extends StdpActvity implements View.OnClickListener {

    /**
     * Inflated in initView and handed to the adapter in onAfterView, so initView must have run
     * before onAfterView or the adapter receives a null header.
     */
    private View    headerView;
    /**
     * Server flag copied in handlePatient; footer listeners read it when tapped, so they see the
     * latest fetch rather than the value at the time the row was built.
     */
    private boolean can_subsequent;
    private TextView mItemRecordHeadLayoutName;
    private TextView mItemRecordHeadLayoutCount;
    private TextView mItemRecordHeadLayoutSex;
    private TextView mItemRecordHeadLayoutPhone;
    private RecyclerView mLayoutPatientInfoRv;
    private RecyclerView  mLayoutPatientInfoRvContent;
    private MJTextView    mLayoutPatientInfoTeamChat;
    private TextView      mPatientInfoStartFollowUp;
    private TextView      mPatientInfoAddRecord;
    private RecordPreviewAdapter recordPreviewAdapter;
    /**
     * Row list given to RecordPreviewAdapter at construction; handlePatient and handleResponse
     * clear and refill this same instance before calling notifyDataSetChanged, and the code never
     * assigns a new list to the field.
     */
    private List<RecordUIModel>  models             = new ArrayList<>();
    /**
     * Description of the last video attachment met in handleResponse; this one value goes with
     * every preview launch, whichever thumbnail was tapped.
     */
    private String videoHint;
    /**
     * Last fetched patient; when a record is flagged is_first, handlePatient removes it from this
     * model's records so only course entries remain.
     */
    private PatientModel   patientModel;
    private int            patient_id;
    /**
     * True for the read-only view: the team chat button is shown, the title reads 处方详情, and no
     * add-record footer or edit action is built.
     */
    private boolean        isPreview;
    /**
     * Teams from the intent, used only as the content of SelectFollowDialog.
     */
    private ArrayList<GroupModel> teams     = new ArrayList<>();
    /**
     * Team for the chat button; starts as the intent extra and is replaced by getTeam's result
     * when the server returns a non-null one.
     */
    private GroupModel            groupModel;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_patient_info;
    }

    @Override
    protected String setTitle() {
        return "患者";
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {
    }

    @Override
    protected void onAfterView() {
        // getExtras() is dereferenced directly, so the launching intent must carry a bundle; a
        // missing patient_id reads as 0 by Bundle.getInt.
        patient_id = getIntent().getExtras().getInt("patient_id");
        isPreview = getIntent().getExtras().getBoolean("isPreview", false);
        // Either serializable extra may be absent and read as null; in preview mode the chat
        // listener below dereferences groupModel, so preview launches need that extra.
        teams = (ArrayList<GroupModel>) getIntent().getSerializableExtra("teams");
        groupModel = (GroupModel) getIntent().getSerializableExtra("groupModel");

        recordPreviewAdapter = new RecordPreviewAdapter(models);
        recordPreviewAdapter.setHeaderView(headerView);
        mLayoutPatientInfoRvContent.setLayoutManager(new LinearLayoutManager(this));
        mLayoutPatientInfoRvContent.setAdapter(recordPreviewAdapter);
        // Preview mode shows the bottom bar with only the team chat button; the follow-up and
        // add-record buttons are made visible only in handlePatient outside preview.
        if (isPreview) {
            findViewById(R.id.patient_info_bottom_v).setVisibility(View.VISIBLE);
            mLayoutPatientInfoTeamChat.setVisibility(View.VISIBLE);
            mLayoutPatientInfoTeamChat.setOnClickListener(view -> {
                // The name is passed through StringUtils.formatStr with limit 6, and a member
                // count is appended only above one: a 12-member team named X gets the title
                // "X(12)", and its RongIM group id is "team_" plus the team id.
                String temp = StringUtils.formatStr(groupModel.getName(), 6);
                String title;
                if (groupModel.getMembers_count() > 1) {
                    title = temp + "(" + groupModel.getMembers_count() + ")";
                } else {
                    title = temp;
                }
                RongIM.getInstance().startGroupChat(mAct, "team_" + groupModel.getId(), title);
            });
        }
        // The patient request and the team request run independently; the team result only updates
        // groupModel, which the chat listener reads when tapped.
        getPatientInfo();
        if (groupModel != null) {
            getTeam(groupModel.getId() + "");
        }
    }

    private void getTeam(String team_id) {
        // Substitutes {team_id} and asks for members_count, the value used in the chat title.
        String getGroupMemberUrl = Api.GET_TEAM_ID.replace("{team_id}", team_id) + "?include=members_count";
        ServerApi.getData(new TypeToken<StdpResponse<GroupModel>>() {}, getGroupMemberUrl, null)
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<GroupModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(GroupModel groupModel) {
                        super.onNext(groupModel);
                        // A null payload keeps the intent's groupModel instead of clearing it.
                        if (groupModel != null) {
                            PatientInfoActivity.this.groupModel = groupModel;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();

                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void initView() {
        mLayoutPatientInfoRvContent = findViewById(R.id.layout_patient_info_rv_content);
        mLayoutPatientInfoTeamChat = findViewById(R.id.patient_info_bottom_team_chat);
        mPatientInfoStartFollowUp = findViewById(R.id.patient_info_start_follow_up);
        mPatientInfoAddRecord = findViewById(R.id.patient_info_add_record);
        mPatientInfoStartFollowUp.setOnClickListener(this);
        mPatientInfoAddRecord.setOnClickListener(this);
        //headerView
        headerView = LayoutInflater.from(this).inflate(R.layout.item_record_head_layout, null, false);
        mItemRecordHeadLayoutName = headerView.findViewById(R.id.item_record_head_layout_name);
        mItemRecordHeadLayoutCount = headerView.findViewById(R.id.item_record_head_layout_count);
        mItemRecordHeadLayoutSex = headerView.findViewById(R.id.item_record_head_layout_sex);
        mItemRecordHeadLayoutPhone = headerView.findViewById(R.id.item_record_head_layout_phone);
        mLayoutPatientInfoRv = headerView.findViewById(R.id.item_record_head_layout_rv);
    }

    private void getPatientInfo() {
        // Asks the server to embed the patient's records and the can_subsequent permission flag,
        // both of which handlePatient reads.
        String url = Api.GET_PATIENT.replace("{id}", patient_id + "") + "?include=records,can_subsequent";
        ServerApi.getData(new TypeToken<StdpResponse<PatientModel>>() {}, url, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<PatientModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(PatientModel patientModel) {
                        super.onNext(patientModel);
                        handlePatient(patientModel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }

    /**
     * Fills the header and permission-dependent controls, then picks the record for the detailed
     * view: the is_first record if there is one, otherwise the first record. With no records and
     * outside preview, it shows only an add-record footer.
     */
    private void handlePatient(PatientModel patientModel) {
        this.patientModel = patientModel;
        if (isPreview) {
            mTitleTv.setText("处方详情");
        } else {
            mTitleTv.setText(StringUtils.formatStr(patientModel.getName(), 10));
        }
        mItemRecordHeadLayoutSex.setText(patientModel.getSexStr());
        mItemRecordHeadLayoutName.setText(StringUtils.formatStr(patientModel.getName(), 10));
        mItemRecordHeadLayoutPhone.setText(patientModel.getPhone());
        can_subsequent = patientModel.isCan_subsequent();
        LogUtils.i("log数据:  " + can_subsequent);
        // Follow-up, add-record and edit controls appear only when the server allows subsequent
        // visits and the screen is not a preview.
        if (patientModel.isCan_subsequent() && !isPreview) {
            findViewById(R.id.patient_info_bottom_v).setVisibility(View.VISIBLE);
            findViewById(R.id.patient_info_bottom_v_gl).setVisibility(View.VISIBLE);
            mPatientInfoStartFollowUp.setVisibility(View.VISIBLE);
            mPatientInfoAddRecord.setVisibility(View.VISIBLE);
            mRightIv.setText("编辑");
            mRightIv.setOnClickListener(v -> {
                StdpEvent.PatientEvent event = new StdpEvent.PatientEvent();
                event.patient_id = patient_id;
                // Posted sticky so AddPatientActivity can still receive the patient id after it
                // starts and subscribes.
                EventBus.getDefault().postSticky(event);
                ActivityUtils.startActivity(AddPatientActivity.class);
            });
        }
        List<RecordModel> records = patientModel.getRecords();
        if (records != null && !records.isEmpty()) {
            RecordModel temp = null;
            // The loop does not break, so if several records are flagged is_first, the last one
            // wins.
            for (RecordModel model : records) {
                if (model.isIs_first()) {
                    temp = model;
                }
            }
            // Example: records [A, B(first), C] give detail B and course list [A, C], later shown
            // as C then A. With no flagged record the list stays whole, so records.get(0) is both
            // the detail and a course entry.
            if (temp != null) {
                records.remove(temp);
                this.patientModel.setRecords(records);
                getRecord(temp.getId());
            } else {
                this.patientModel.setRecords(records);
                getRecord(records.get(0).getId());
            }

        } else {
            // In preview mode with no records nothing is rebuilt, so the list keeps whatever rows
            // it already held.
            if (!isPreview) {
                models.clear();
                RecordUIModel<String> addModel = new RecordUIModel<>(RecordConstant.FOOT, "");
                // Permission is checked when tapped rather than when built, so the toast reflects
                // the current can_subsequent.
                addModel.listener = view -> {
                    if (!can_subsequent) {
                        ToastUtils.showShort("您没有权限");
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("patient_id", patient_id);
                    ActivityUtils.startActivity(bundle, AddRecordActivity.class);
                };

                models.add(addModel);
                recordPreviewAdapter.notifyDataSetChanged();
                // With no records, the bottom bar and both buttons are hidden even when
                // can_subsequent is true and the block above just showed them.
                findViewById(R.id.patient_info_bottom_v).setVisibility(View.GONE);
                findViewById(R.id.patient_info_bottom_v_gl).setVisibility(View.GONE);
                mPatientInfoStartFollowUp.setVisibility(View.GONE);
                mPatientInfoAddRecord.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches one full record by id and passes it to handleResponse; the success toast is shown on
     * completion, even if onNext delivered nothing.
     */
    private void getRecord(int record_id) {
        String url = Api.GET_RECORD_ID.replace("{id}", record_id + "");
        ServerApi.getData(new TypeToken<StdpResponse<RecordModel>>() {}, url, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map((stdpResponse) -> stdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<RecordModel>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(RecordModel recordModel) {
                        super.onNext(recordModel);
                        handleResponse(recordModel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        ToastUtils.showShort("获取成功");
                    }
                });
    }

    /**
     * Rebuilds every row from scratch, in this order: a title, eight text rows (only for ids above
     * zero), one CF row per prescription, a remark row, an add-record footer outside preview, then
     * the course section. Example: id 5, two prescriptions, not preview and two course records
     * give 1 + 8 + 2 + 1 + 1 + 1 + 2 = 16 rows.
     */
    private void handleResponse(RecordModel recordModel) {
        models.clear();
        //处理head
        recordPreviewAdapter.setModel(recordModel);
        //1、主诉
        if (recordModel.getId() > 0) {
            // A record id of 0 or less gets no text rows and no remark row, but attachments,
            // prescriptions and the course list still show.
            RecordUIModel<String> model = new RecordUIModel<>(RecordConstant.CONTENT, "主诉", recordModel.getSymptom());
            models.add(model);
            //2、现病史
            model = new RecordUIModel<>(RecordConstant.CONTENT, "现病史", recordModel.getPresent_history());
            models.add(model);
            //3、刻下症
            model = new RecordUIModel<>(RecordConstant.CONTENT, "刻下症", recordModel.getPresent());
            models.add(model);
            //4、望闻问切
            model = new RecordUIModel<>(RecordConstant.CONTENT, "望闻问切", recordModel.getLook());
            models.add(model);
            //5、辅助检查
            model = new RecordUIModel<>(RecordConstant.CONTENT, "辅助检查", recordModel.getAuxiliary());
            models.add(model);
            //6、辩证分析
            model = new RecordUIModel<>(RecordConstant.CONTENT, "辩证分析", recordModel.getDialectical());
            models.add(model);
            //7、诊断
            model = new RecordUIModel<>(RecordConstant.ZD, "诊断", recordModel.getDiagnose());
            // 诊断 and 治疗 use the ZD view type, unlike the six CONTENT rows above.
            models.add(model);
            //7、治疗
            model = new RecordUIModel<>(RecordConstant.ZD, "治疗", recordModel.getTherapy());
            models.add(model);
        }
        //8、图片
        RecordModel.AttachmentsBean attachments = recordModel.getAttachments();
        if (attachments != null) {
            List<ImageUIModel> recordImages = attachments.getRecord();//病历
            List<ImageUIModel> tongueImages = attachments.getTongue();//舌象
            List<ImageUIModel> videoImages = attachments.getVideo();//视频
            // Thumbnails are ordered videos, then tongue images, then record images; album below
            // follows the same order, so a tapped position indexes the matching entry.
            List<ImageUIModel> imageUIModels = new ArrayList<>();
            if (videoImages != null && !videoImages.isEmpty()) {
                imageUIModels.addAll(videoImages);
            }
            if (tongueImages != null && !tongueImages.isEmpty()) {
                imageUIModels.addAll(tongueImages);
            }
            if (recordImages != null && !recordImages.isEmpty()) {

                imageUIModels.addAll(recordImages);
            }
            if (!imageUIModels.isEmpty()) {
                ArrayList<Object> album = new ArrayList<>();
                for (int i = 0; i < imageUIModels.size(); i++) {
                    // Each album entry is the video URL for a video item and the original image
                    // URL otherwise, keeping album index-aligned with imageUIModels.
                    if (StringUtils.isEmpty(imageUIModels.get(i).getVideo_url())) {
                        album.add(imageUIModels.get(i).getOriginal_url());
                    } else {
                        videoHint = imageUIModels.get(i).getDescription();
                        album.add(imageUIModels.get(i).getVideo_url());
                    }
                }
                RecordImageAdapter recordImageAdapter = new RecordImageAdapter(imageUIModels);
                recordImageAdapter.setAdd(false);
                mLayoutPatientInfoRv.setVisibility(View.VISIBLE);
                mItemRecordHeadLayoutCount.setVisibility(View.VISIBLE);
                // The count includes videos: one video and two images show 共3张.
                mItemRecordHeadLayoutCount.setText("共" + imageUIModels.size() + "张");
                mLayoutPatientInfoRv.setAdapter(recordImageAdapter);
                float width = AutoUtils.getDisplayTextSize(15);
                mLayoutPatientInfoRv.setLayoutManager(new LinearLayoutManager(PatientInfoActivity.this, LinearLayoutManager.HORIZONTAL, false));
                // handleResponse runs again on every refresh, so the divider is added only once;
                // adding it each time would stack the spacing.
                if (mLayoutPatientInfoRv.getItemDecorationCount() == 0) {
                    mLayoutPatientInfoRv.addItemDecoration(new VerticalDividerItemDecoration.Builder(PatientInfoActivity.this).color(Color.TRANSPARENT).size((int) width).build());
                }

                // Daguerre gets a Glide-backed loader that ignores the origin-image and GIF flags
                // and loads every URL the same way in all three places.
                Daguerre.with(mAct).setImageLoader(new ImageLoader() {
                    @Override
                    public void loadImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl) {
                        GlideApp.with(context).load(url).into(imageView);
                    }

                    @Override
                    public void loadPreviewImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl) {

                        GlideApp.with(context).load(url).into(imageView);
                    }

                    @Override
                    public void loadAlbumImage(Context context, ImageView imageView, String url) {
                        GlideApp.with(context).load(url).into(imageView);
                    }
                });

                // album is captured from this build, while videoHint is read from the field at the
                // moment of the tap.
                recordImageAdapter.setOnItemClickListener((adapter, view, position) -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("images_string", album);
                    bundle.putSerializable("position", position);
                    bundle.putSerializable("videoHint", videoHint);
                    ActivityUtils.startActivity(bundle, PreviewResourceActivity.class);
                });

            } else {
                // Only the thumbnail strip is hidden here; the count label keeps whatever
                // visibility an earlier build gave it.
                mLayoutPatientInfoRv.setVisibility(View.GONE);
            }
        } else {
            mLayoutPatientInfoRv.setVisibility(View.GONE);
        }

        //9、处方
        List<PrescriptionModel> recipes = recordModel.getRecipes();
        if (recipes != null && !recipes.isEmpty()) {
            for (PrescriptionModel prescription : recipes) {
                // Each prescription becomes its own CF row carrying the PrescriptionModel itself.
                RecordUIModel<PrescriptionModel> model = new RecordUIModel<>(RecordConstant.CF, prescription);
                models.add(model);
            }
        }
        //10、备注
        if (recordModel.getId() > 0) {
            RecordUIModel<String> model = new RecordUIModel<>(RecordConstant.CONTENT, "备注", recordModel.getRemark());
            models.add(model);
        }

        //11、title
        if (models != null && !models.isEmpty()) {
            // The title goes in at index 0 only when some row exists, so a record with id 0 and no
            // prescriptions gets no 患者病历 heading.
            models.add(0, new RecordUIModel<>(RecordConstant.TITLE, "患者病历"));
        }
        if (!isPreview) {
            //12、添加记录
            RecordUIModel<String> addModel = new RecordUIModel<>(RecordConstant.FOOT, "");
            // Unlike the footer built for a patient with no records, this one also passes the
            // current record_id to AddRecordActivity.
            addModel.listener = view -> {
                if (!can_subsequent) {
                    ToastUtils.showShort("您没有权限");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("record_id", recordModel.getId());
                bundle.putInt("patient_id", patient_id);
                ActivityUtils.startActivity(bundle, AddRecordActivity.class);
            };
            models.add(addModel);
        }
        //13、病程title
        List<RecordModel> records = patientModel.getRecords();
        if (records != null && !records.isEmpty()) {
            models.add(new RecordUIModel(RecordConstant.TITLE, "患者病程"));
            // 病程按倒序添加
            for (int i = records.size() - 1; i >= 0; i--) {
                RecordModel model = records.get(i);
                RecordUIModel<RecordModel> courseEntry = new RecordUIModel<>(RecordConstant.FOLLOW_ITEM, model);
                // model is a fresh local on each iteration, so each listener opens
                // PatientInfoFollowActivity for its own record, along with the preview flag and
                // the whole patient model.
                courseEntry.listener = view -> {

                    Bundle bundle = new Bundle();
                    bundle.putInt("record_id", model.getId());
                    bundle.putBoolean("isPreview", isPreview);
                    bundle.putSerializable("patient_model", patientModel);

                    ActivityUtils.startActivity(bundle, PatientInfoFollowActivity.class);
                };
                models.add(courseEntry);
            }
        }
        // One notifyDataSetChanged covers all rows, including any that replaced rows from a
        // previous record.
        recordPreviewAdapter.notifyDataSetChanged();
    }

    /**
     * These events refetch the patient, which in turn refetches the detailed record and rebuilds
     * every row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefresh(String event) {
        // Matching ignores case; all three strings trigger the same reload, and any other String
        // event is ignored.
        if ("refresh_record".equalsIgnoreCase(event)) {
            getPatientInfo();
        } else if ("refresh_patient_info".equalsIgnoreCase(event) || "patient_add".equalsIgnoreCase(event)) {
            getPatientInfo();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.patient_info_add_record:
                Bundle bundle = new Bundle();
                // Passes the patient model from the last fetch, including its trimmed records
                // list.
                bundle.putSerializable("model", patientModel);
                ActivityUtils.startActivity(bundle, AddFollowActivity.class);
                break;
            case R.id.patient_info_start_follow_up:
                // teams comes straight from the intent extra.
                new SelectFollowDialog(this)
                        .setContent(teams)
                        .setCallBack(userId -> {
                            // The user id comes as a string. Choosing the current doctor opens a
                            // private chat "patient_<id>". Any other user is sent to
                            // postSubsequent.
                            if (userId.equals(StdpApplication.doctorModel.getId() + "")) {
                                RongIM.getInstance().startPrivateChat(mAct, "patient_" + patient_id, patientModel.getName());
                            } else {
                                postSubsequent(userId, patient_id);
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Hands the patient to another user by posting user_id and patient_id to POST_SUBSEQUENT. On
     * success it broadcasts refresh_follow and, on completion, finishes this screen; on error the
     * screen stays open and only the loader is dismissed.
     */
    private void postSubsequent(String userId, int patient_id) {
        HttpParams params = new HttpParams();
        params.put("user_id", userId);
        params.put("patient_id", patient_id);
        // No map step: the raw StdpResponse is passed through, and onNext uses it only as a
        // success signal.
        ServerApi.<StdpResponse>postData(new TypeToken<StdpResponse>() {}, Api.POST_SUBSEQUENT, params)
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<StdpResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(StdpResponse stdpResponse) {
                        super.onNext(stdpResponse);
                        // Screens listening for this String event can refresh; this activity's
                        // onRefresh does not match it.
                        EventBus.getDefault().post("refresh_follow");
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        ActivityUtils.finishActivity(mAct);
                    }
                });
    }
}
