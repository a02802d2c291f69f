/*
 * Lets a user write a new patient medical record or edit an existing one. A record holds text
 * sections, a remark, prescriptions, up to 3 tongue photos, up to 6 record photos and one video.
 * initView binds the views and click listeners, then onAfterView wires the adapters; with a
 * positive record_id extra it loads the record through getRecordInfo and handleResponse, and
 * otherwise it keeps the patient_id extra. Photo and video pickers use request codes 2, 3 and 1,
 * and onActivityResult compresses their results into furList, medicalList or videoPath, while
 * prescriptions arrive through the EventBus handler onReceive. save sends the text, then uses the
 * returned id to chain the uploads that uploadVideo and uploadImage collect in the shared
 * observables list.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.RecordImageAdapter;
import cn.com.jalrilia.chinesemedicine.adapter.RecordRecipeAdapter;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.chinesemedicine.model.record.RecordModel;
import cn.com.jalrilia.chinesemedicine.widget.InputDialog;
import cn.com.jalrilia.chinesemedicine.widget.RecordMenuLayout;
import cn.com.jalrilia.chinesemedicine.widget.TextDialog;
import cn.com.jalrilia.chinesemedicine.widget.VoiceDialog;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.TimeUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.reflect.TypeToken;
import com.iceteck.silicompressorr.VideoCompress;
import com.jay.daguerre.Daguerre;
import com.jay.daguerre.internal.PreviewResourceActivity;
import com.jay.daguerre.provider.ImageLoader;
import com.lzy.okgo.model.HttpParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.rong.photoview.PhotoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * The two image lists and prescriptionModels back their adapters directly, so every change to one
 * of these lists must be followed by the matching adapter notify call before it shows on screen.
 */
public class AddRecordActivity extends StdpActvity implements View.OnClickListener {
    private RecordImageAdapter furAdapter;

    private RecordImageAdapter medicalAdapter;
    private TextView mAddRecordTvFur;  //添加的舌像个数
    private RecyclerView mAddRecordRvFurImages;//舌像展示
    private RecyclerView mAddRecordRvCf;//处方
    private TextView mAddRecordTvMedical;//添加的病例个数
    private RecyclerView mAddRecordRvMedicalImages;//病例展示
    private ImageView mAddRecordIvVideo;//点击打开录像
    private TextView mAddRecordIvCloseVideo;//关闭录像
    private TextView mAddRecordTvShrink;//收起详情栏目
    private FrameLayout mAddRecordFlShrink;  //详情框框
    private RelativeLayout mAddRecordRlCf;  //开具处方item
    private LinearLayout mAddRecordLlOpenDetail;//开具详情栏目
    private LinearLayout mAddRecordLlDetail;   //详细信息隐藏或显示layout
    private RecordMenuLayout mAddRecordRmlZs; //主诉item
    private RecordMenuLayout mAddRecordRmlXbs;//现病史item
    private RecordMenuLayout mAddRecordRmlKxz; //客观征item
    private RecordMenuLayout mAddRecordRmlWwwq;//望闻问切item
    private RecordMenuLayout mAddRecordRmlFzjc;//辅助检查item
    private RecordMenuLayout mAddRecordRmlBzfx;//辨证分析item
    private RecordMenuLayout mAddRecordRmlZd;  //诊断item
    private RecordMenuLayout mAddRecordRmlZlzf;//治疗方法item
    private TextView mAddRecordEtRemark; //备注&嘱托信息
    private ImageView mAddRecordIvVideoPlay; //播放标志
    private TextView mAddRecordTvVideoTime; //视频日期
    private TextView mAddRecordTvVideoHint; //视频医生描述
    /**
     * Empty or null means no video is attached. A value beginning with Api.HOST is skipped by
     * uploadVideo, and any other value is treated as a local file that save uploads.
     */
    private String videoPath;   ///视频地址
    private TextView mAddRecordSave;
    /**
     * Backs the tongue photo strip. An entry whose small URL is empty is what the click handler
     * treats as the slot that opens the picker.
     */
    private ArrayList<ImageUIModel> furList = new ArrayList<>(); //展示的舌像
    private ArrayList<ImageUIModel> medicalList = new ArrayList<>(); //展示的病例图片
    /**
     * Starts as an empty model and is replaced by the record fetched in getRecordInfo. save and
     * the prescription delete handler treat an id above zero as a record that already exists on
     * the server.
     */
    private RecordModel mRecordModel = new RecordModel(); //病历data
    private PhotoView mAddRecordIvPh;
    private ImageView mAddRecordIvPhClose;
    /**
     * Id of the record being edited. It is zero for a new record until save reads the created id
     * from the server response; the attachment uploads then copy it into each request.
     */
    private int record_id; //病历编辑的id
    private Observable<StdpResponse<HashMap<String, Object>>> saveObservable = null;
    /**
     * Attachment requests gathered by uploadVideo and uploadAttachment during one save. The list
     * is cleared at the start of each flatMap step, so a repeated save does not carry requests
     * over from the previous attempt.
     */
    private List<Observable<StdpResponse<HashMap<String, Object>>>> observables = new ArrayList<>();
    /**
     * Patient the new record belongs to. It is read from the extras only when no positive
     * record_id is given, and save sends it together with is_first when creating.
     */
    private int patient_id; //添加病历从这个病人添加出来
    private RecordRecipeAdapter recipeAdapter;
    /**
     * Backs recipeAdapter. It is filled by handleResponse and onReceive, and shrunk by the delete
     * handler.
     */
    private ArrayList<PrescriptionModel> prescriptionModels;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_record;
    }

    @Override
    protected void onAfterView() {
        //疾病处方设置
        prescriptionModels = new ArrayList<>();
        // The adapter keeps this same list instance, so later add, set and remove calls on
        // prescriptionModels appear once the matching notify call is made.
        recipeAdapter = new RecordRecipeAdapter(prescriptionModels);
        mAddRecordRvCf.setLayoutManager(new LinearLayoutManager(this));
        mAddRecordRvCf.setAdapter(recipeAdapter);

        // One scaled spacing value is reused for the prescription divider margin and for the
        // transparent gaps between photo thumbnails.
        int distance = (int) AutoUtils.getDisplayTextSize(30);
        mAddRecordRvCf.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .margin(distance, 0)
                .color(getResources().getColor(R.color.d9divier)).build());

        // Each adapter holds its own list instance, which the handlers below edit directly.
        furAdapter = new RecordImageAdapter(furList);
        medicalAdapter = new RecordImageAdapter(medicalList);
        mAddRecordRvMedicalImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mAddRecordRvMedicalImages.addItemDecoration(
                new VerticalDividerItemDecoration.Builder(this).size(distance).color(Color.TRANSPARENT).build());
        mAddRecordRvFurImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mAddRecordRvFurImages.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .size(distance)
                .color(Color.TRANSPARENT)
                .build());
        // These caps match the literal 3 and 6 used in the click handlers, the counters and the
        // compression callbacks. All of them have to change together.
        furAdapter.setMaxSelect(3);
        medicalAdapter.setMaxSelect(6);
        mAddRecordRvMedicalImages.setAdapter(medicalAdapter);
        mAddRecordRvFurImages.setAdapter(furAdapter);

        //图片删除
        furAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            // Only the delete icon inside a thumbnail removes it. The counter is then recomputed
            // so that the add slot is not counted.
            if (view.getId() == R.id.item_add_record_image_iv_del) {
                furList.remove(position);
                furAdapter.notifyItemRemoved(position);
                refreshFurNum();
            }
        });
        // Same delete flow as the tongue strip, applied to the record photo strip and its counter.
        medicalAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.item_add_record_image_iv_del) {
                medicalList.remove(position);
                medicalAdapter.notifyItemRemoved(position);

                refreshMedicalNum();
            }
        });

        //添加图片
        furAdapter.setOnItemClickListener((adapter, view, position) -> {
            // A tap on the add slot opens the picker. A tap on a real photo loads its
            // original-size image into the full-screen PhotoView overlay and shows the overlay's
            // close button.
            final ImageUIModel model = furList.get(position);
            if (model.getSmall_url().isEmpty()) {
                int max;
                // Remaining picks are the cap minus the list size, plus one when the add slot
                // takes a position. Example: the slot plus 1 photo gives size 2, so max = 3 - 2 +
                // 1 = 2. Three photos without a slot give 0, which shows the at-most-3 toast and
                // stops.
                if (furList.contains(new ImageUIModel(""))) {
                    max = 3 - furList.size() + 1;
                } else {
                    max = 3 - furList.size();
                }
                if (max == 0) {
                    ToastUtils.showShort("最多选择3张照片");
                    return;
                }
                // Request code 2 sends the chosen files to the tongue branch of onActivityResult.
                // The loader only lets Glide draw the grid thumbnails, previews and album covers.
                Daguerre.with(this)
                        .spanCount(3)
                        .maxSelectable(max)
                        .mimeType(Daguerre.MIME_TYPE_IMAGE)
                        .setImageLoader(new ImageLoader() {
                            @Override
                            public void loadImage(Context context, ImageView imageView, String uri, boolean previewImages, boolean animate) {
                                GlideApp.with(context).load(uri).into(imageView);
                            }

                            @Override
                            public void loadPreviewImage(Context context, ImageView imageView, String uri, boolean previewImages, boolean animate) {
                                GlideApp.with(context).load(uri).into(imageView);
                            }

                            @Override
                            public void loadAlbumImage(Context context, ImageView imageView, String uri) {
                                GlideApp.with(context).load(uri).into(imageView);
                            }

                        }).launch(2);
            } else {
                mAddRecordIvPhClose.setVisibility(View.VISIBLE);
                mAddRecordIvPh.setVisibility(View.VISIBLE);
                GlideApp.with(this).load(model.getOriginal_url()).into(mAddRecordIvPh);
            }
        });
        // Same flow as the tongue strip, with a cap of 6 and request code 3. Here max is computed
        // before the tapped entry is checked, but it is only used when the add slot was tapped.
        medicalAdapter.setOnItemClickListener((adapter, view, position) -> {
            int max;
            if (medicalList.contains(new ImageUIModel(""))) {
                max = 6 - medicalList.size() + 1;
            } else {
                max = 6 - medicalList.size();
            }
            final ImageUIModel model = medicalList.get(position);
            if (model.getSmall_url().isEmpty()) {
                if (max == 0) {
                    ToastUtils.showShort("最多选择6张照片");
                    return;
                }
                Daguerre.with(this)
                        .spanCount(3)
                        .maxSelectable(max)
                        .mimeType(Daguerre.MIME_TYPE_IMAGE)
                        .setImageLoader(new ImageLoader() {
                            @Override
                            public void loadImage(Context context, ImageView imageView, String uri, boolean previewImages, boolean animate) {
                                GlideApp.with(context).load(uri).into(imageView);
                            }

                            @Override
                            public void loadPreviewImage(Context context, ImageView imageView, String uri, boolean previewImages, boolean animate) {
                                GlideApp.with(context).load(uri).into(imageView);
                            }

                            @Override
                            public void loadAlbumImage(Context context, ImageView imageView, String uri) {
                                GlideApp.with(context).load(uri).into(imageView);
                            }
                        })
                        .launch(3);
            } else {
                mAddRecordIvPhClose.setVisibility(View.VISIBLE);
                mAddRecordIvPh.setVisibility(View.VISIBLE);
                GlideApp.with(this).load(model.getOriginal_url()).into(mAddRecordIvPh);
            }
        });

        //处方点击、、、
        recipeAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Opens the prescription editor for the tapped row. The row's position and model go
            // with it; the RECIPE2RECORD branch of onReceive overwrites a row at a given position.
            Bundle bundle = new Bundle();
            bundle.putInt("type", StdpEvent.RECORD2RECIPE); //添加是本地病历还是添加的病历
            bundle.putInt("record_id", record_id); //病历id
            bundle.putInt("position", position);
            bundle.putSerializable("model", prescriptionModels.get(position)); //处方详情
            ActivityUtils.startActivity(bundle, AddPrescribeActivity.class);
        });
        recipeAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // The model is captured before the dialog opens, so the request URL uses the
                // prescription that was tapped.
                final PrescriptionModel model = prescriptionModels.get(position);
                if (view.getId() == R.id.item_record_recipe_del) {
                    // For a record already on the server, the prescription is deleted through the
                    // API after confirmation. For an unsaved record it is only dropped from the
                    // local list, which is the list save later sends.
                    if (mRecordModel.getId() > 0) {
                        new MaterialDialog.Builder(mAct).content("是否删除该处方")
                                .positiveText("删除")
                                .negativeText("取消")
                                .onPositive((dialog, which) -> {
                                    // Fills the {id} and {record_id} placeholders of the delete
                                    // endpoint with the prescription id and the record id.
                                    String url = Api.DEL_RECORD_RECIPE;
                                    url = url.replace("{id}", model.getId() + "")
                                            .replace("{record_id}", mRecordModel.getId() + "");

                                    ServerApi.delData(new TypeToken<StdpResponse>() {
                                    }, url)
                                            .subscribeOn(Schedulers.io())
                                            .doOnSubscribe(disposable -> showLoading())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new StdpObservable<StdpResponse>() {
                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                    super.onSubscribe(d);
                                                    // Every request on this screen passes its
                                                    // subscription to addDisposable in the same way.
                                                    addDisposable(d);
                                                }

                                                @Override
                                                public void onNext(StdpResponse response) {
                                                    super.onNext(response);
                                                    ToastUtils.showShort(R.string.del_success);
                                                    // The row is removed only after the server answers,
                                                    // at the position captured when the icon was tapped.
                                                    prescriptionModels.remove(position);
                                                    recipeAdapter.notifyItemRemoved(position);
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
                                })
                                .show();
                    } else {
                        // A local prescription is removed at once, with the same success toast as
                        // a server delete.
                        ToastUtils.showShort(R.string.del_success);
                        prescriptionModels.remove(position);
                        recipeAdapter.notifyItemRemoved(position);
                    }
                }
            }
        });

        //编辑病历获取数据
        if (getIntent().getExtras() != null) {
            // A positive record_id puts the screen into edit mode and starts loading the record.
            // Otherwise patient_id is read instead. With no extras at all, both stay zero.
            int record_id = getIntent().getExtras().getInt("record_id");
            if (record_id > 0) {
                AddRecordActivity.this.record_id = record_id;
                getRecordInfo();
            } else {
                patient_id = getIntent().getExtras().getInt("patient_id");
            }
        }
    }

    private void getRecordInfo() {
        // Replaces {id} in the endpoint with record_id. The response is then unwrapped to its
        // RecordModel on the io thread, before it reaches the main thread.
        String url = Api.GET_RECORD_ID;
        url = url.replace("{id}", record_id + "");
        ServerApi.getData(new TypeToken<StdpResponse<RecordModel>>() {
        }, url, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map(recordModelStdpResponse -> recordModelStdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<RecordModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(RecordModel recordModel) {
                        super.onNext(recordModel);
                        // The model is stored before handleResponse, so later save and delete
                        // calls see the server id.
                        mRecordModel = recordModel;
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
                    }
                });
    }

    //处理处方列表选择的接收事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(StdpEvent.PrescribeListEvent event) {
        // RECIPE2RECORD carries one edited prescription and the position it replaces.
        // SELECT2RECORD carries new prescriptions to append. Any other type is ignored.
        if (event.type == StdpEvent.RECIPE2RECORD) {
            //选择数据
            int index = event.position;
            // A negative position is skipped, so set is never called with an invalid index.
            if (index >= 0) {
                // The prescription list is made visible whenever rows are added or changed.
                if (mAddRecordRvCf.getVisibility() != View.VISIBLE) {
                    mAddRecordRvCf.setVisibility(View.VISIBLE);
                }
                prescriptionModels.set(index, event.prescribes);
                recipeAdapter.notifyItemChanged(index);
            }
        } else if (event.type == StdpEvent.SELECT2RECORD) {
            // The old size is the start of the insertion range. For example, 2 existing rows plus
            // 3 selected ones notify positions 2 to 4.
            int size = prescriptionModels.size();
            if (mAddRecordRvCf.getVisibility() != View.VISIBLE) {
                mAddRecordRvCf.setVisibility(View.VISIBLE);
            }
            prescriptionModels.addAll(event.prescriptionModels);
            recipeAdapter.notifyItemRangeInserted(size, event.prescriptionModels.size());
        }
    }

    private void handleResponse(RecordModel recordModel) {
        // Switches to the edit title and opens the detail panel in the same way as the open-detail
        // button does.
        mTitleTv.setText("编辑病历");
        mAddRecordLlDetail.setVisibility(View.VISIBLE);
        mAddRecordFlShrink.setVisibility(View.VISIBLE);
        mAddRecordLlOpenDetail.setVisibility(View.GONE);
        // Each text section is filled, given the edit hint and expanded only when the server value
        // is non-empty. Empty sections keep their initial state.
        if (!StringUtils.isEmpty(recordModel.getSymptom())) {
            mAddRecordRmlZs.setContent(recordModel.getSymptom());
            mAddRecordRmlZs.setHint("编辑");
            mAddRecordRmlZs.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getPresent_history())) {
            mAddRecordRmlXbs.setContent(recordModel.getPresent_history());
            mAddRecordRmlXbs.setHint("编辑");
            mAddRecordRmlXbs.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getPresent())) {
            mAddRecordRmlKxz.setContent(recordModel.getPresent());
            mAddRecordRmlKxz.setHint("编辑");
            mAddRecordRmlKxz.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getLook())) {
            mAddRecordRmlWwwq.setContent(recordModel.getLook());
            mAddRecordRmlWwwq.setHint("编辑");
            mAddRecordRmlWwwq.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getAuxiliary())) {
            mAddRecordRmlFzjc.setContent(recordModel.getAuxiliary());
            mAddRecordRmlFzjc.setHint("编辑");
            mAddRecordRmlFzjc.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getDialectical())) {
            mAddRecordRmlBzfx.setContent(recordModel.getDialectical());
            mAddRecordRmlBzfx.setHint("编辑");
            mAddRecordRmlBzfx.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getDiagnose())) {
            mAddRecordRmlZd.setContent(recordModel.getDiagnose());
            mAddRecordRmlZd.setHint("编辑");
            mAddRecordRmlZd.expand();
        }
        if (!StringUtils.isEmpty(recordModel.getTherapy())) {
            mAddRecordRmlZlzf.setContent(recordModel.getTherapy());
            mAddRecordRmlZlzf.setHint("编辑");
            mAddRecordRmlZlzf.expand();
        }
        if (recordModel.getRecipes() != null && !recordModel.getRecipes().isEmpty()) {
            if (mAddRecordRvCf.getVisibility() != View.VISIBLE) {
                mAddRecordRvCf.setVisibility(View.VISIBLE);
            }
            // Server prescriptions are appended after any rows already present rather than
            // replacing them.
            int start = prescriptionModels.size();
            prescriptionModels.addAll(recordModel.getRecipes());
            recipeAdapter.notifyItemRangeInserted(start, recordModel.getRecipes().size());
        }
        // The remark is copied as is, without the emptiness check the sections use.
        mAddRecordEtRemark.setText(recordModel.getRemark());
        RecordModel.AttachmentsBean attachmentsBean = recordModel.getAttachments();
        if (attachmentsBean != null) {
            List<ImageUIModel> tongue = attachmentsBean.getTongue();
            List<ImageUIModel> record = attachmentsBean.getRecord();
            List<ImageUIModel> video = attachmentsBean.getVideo();
            // A server photo list replaces the local one completely, and its counter is refreshed
            // afterwards. A null list leaves the local one untouched.
            if (tongue != null) {
                furList.clear();
                furList.addAll(tongue);
                furAdapter.notifyDataSetChanged();

                refreshFurNum();
            }
            if (record != null) {
                medicalList.clear();
                medicalList.addAll(record);
                medicalAdapter.notifyDataSetChanged();

                refreshMedicalNum();
            }
            // Only the first video is shown. Its URL becomes videoPath, and uploadVideo sends it
            // again only if it does not begin with Api.HOST.
            if (video != null && !video.isEmpty()) {
                ImageUIModel imageUIModel = video.get(0);
                videoPath = imageUIModel.getVideo_url();
                GlideApp.with(mAct).load(videoPath).into(mAddRecordIvVideo);
                mAddRecordIvVideoPlay.setVisibility(View.VISIBLE);
                mAddRecordTvVideoTime.setText(imageUIModel.getTitle());
                mAddRecordTvVideoTime.setVisibility(View.VISIBLE);
                mAddRecordTvVideoHint.setVisibility(View.VISIBLE);
                // setClickable(false) stops taps on the hint from reaching onClick while a loaded
                // video is shown.
                mAddRecordTvVideoHint.setClickable(false);
                // An empty description is shown as a single space rather than keeping the view's
                // previous text.
                if (StringUtils.isEmpty(imageUIModel.getDescription())) {
                    mAddRecordTvVideoHint.setText(" ");
                } else {
                    mAddRecordTvVideoHint.setText(imageUIModel.getDescription());
                }
            }
        }
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void initView() {
        // onAfterView and all the click handlers read these fields, so they must be bound before
        // any of that code runs.
        mAddRecordSave = (TextView) findViewById(R.id.add_record_save);
        mAddRecordTvFur = (TextView) findViewById(R.id.add_record_tv_fur);
        mAddRecordRvFurImages = (RecyclerView) findViewById(R.id.add_record_rv_fur_images);
        mAddRecordRvCf = (RecyclerView) findViewById(R.id.add_record_cf_rv);
        mAddRecordTvMedical = (TextView) findViewById(R.id.add_record_tv_medical);
        mAddRecordRvMedicalImages = (RecyclerView) findViewById(R.id.add_record_rv_medical_images);
        mAddRecordIvVideo = (ImageView) findViewById(R.id.add_record_iv_video);
        mAddRecordIvCloseVideo = (TextView) findViewById(R.id.add_record_iv_video_close);
        mAddRecordTvShrink = (TextView) findViewById(R.id.add_record_tv_shrink);
        mAddRecordFlShrink = (FrameLayout) findViewById(R.id.add_record_fl_shrink);
        mAddRecordRlCf = (RelativeLayout) findViewById(R.id.add_record_menu_rl_cf);
        mAddRecordLlOpenDetail = (LinearLayout) findViewById(R.id.add_record_ll_open_detail);
        mAddRecordLlDetail = (LinearLayout) findViewById(R.id.add_record_ll_detail);
        mAddRecordRmlZs = (RecordMenuLayout) findViewById(R.id.add_record_rml_zs);
        mAddRecordRmlXbs = (RecordMenuLayout) findViewById(R.id.add_record_rml_xbs);
        mAddRecordRmlKxz = (RecordMenuLayout) findViewById(R.id.add_record_rml_kxz);
        mAddRecordRmlWwwq = (RecordMenuLayout) findViewById(R.id.add_record_rml_wwwq);
        mAddRecordRmlFzjc = (RecordMenuLayout) findViewById(R.id.add_record_rml_fzjc);
        mAddRecordRmlBzfx = (RecordMenuLayout) findViewById(R.id.add_record_rml_bzfx);
        mAddRecordRmlZd = (RecordMenuLayout) findViewById(R.id.add_record_rml_zd);
        mAddRecordRmlZlzf = (RecordMenuLayout) findViewById(R.id.add_record_rml_zlzf);
        mAddRecordEtRemark = (TextView) findViewById(R.id.add_record_et_remark);
        mAddRecordIvVideoPlay = (ImageView) findViewById(R.id.add_record_iv_video_play);
        mAddRecordTvVideoTime = (TextView) findViewById(R.id.add_record_tv_video_time);
        mAddRecordTvVideoHint = (TextView) findViewById(R.id.add_record_tv_video_hint);
        mAddRecordIvCloseVideo.setOnClickListener(this);
        mAddRecordEtRemark.setOnClickListener(this);
        mAddRecordIvVideo.setOnClickListener(this);
        mAddRecordLlOpenDetail.setOnClickListener(this);
        mAddRecordTvShrink.setOnClickListener(this);
        mAddRecordRlCf.setOnClickListener(this);
        mAddRecordTvVideoHint.setOnClickListener(this);
        mAddRecordSave.setOnClickListener(this);
        mAddRecordIvPh = (PhotoView) findViewById(R.id.add_record_iv_ph);
        mAddRecordIvPhClose = (ImageView) findViewById(R.id.add_record_iv_ph_close);
        // Closing the overlay hides both the PhotoView and its own close button.
        mAddRecordIvPhClose.setOnClickListener(view -> {
            mAddRecordIvPhClose.setVisibility(View.GONE);
            mAddRecordIvPh.setVisibility(View.GONE);
        });
    }

    /**
     * The counter shows real photos only; an add slot in the list is subtracted. Example: 2 photos
     * plus the slot give size 3, which displays 2/3.
     */
    private void refreshFurNum() {
        int count = furList.size();
        if (furList.contains(new ImageUIModel(""))) {
            count -= 1;
        }
        mAddRecordTvFur.setText("舌像照片" + count + "/3");
    }

    /**
     * Same counting as refreshFurNum, against the cap of 6.
     */
    private void refreshMedicalNum() {
        int count = medicalList.size();
        if (medicalList.contains(new ImageUIModel(""))) {
            count -= 1;
        }
        mAddRecordTvMedical.setText("病历照片" + count + "/6");
    }

    @Override
    protected String setTitle() {
        return "添加病历";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2, 3 and 1 match the launch calls for tongue photos, record photos and video. A
        // result that is not RESULT_OK is ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            final ArrayList<String> photos = Daguerre.obtainResultSet(data);
            // Luban compresses each chosen photo and leaves files below the ignoreBy(500)
            // threshold uncompressed. Results arrive one file at a time through the listener.
            Luban.with(this).load(photos).ignoreBy(500).setCompressListener(new OnCompressListener() {
                // Counts finished files, both successes and failures, so the list and counter are
                // refreshed once, after the last file.
                int count = 0;

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(File file) {
                    dismissLoading();
                    count++;
                    // Each compressed file is inserted just before the add slot, which keeps the
                    // slot at the end of the strip.
                    int index = furList.indexOf(new ImageUIModel(""));
                    furList.add(index, new ImageUIModel(file.getPath()));
                    if (count == photos.size()) {
                        // When the strip holds more than 3 entries, the cap is reached and the add
                        // slot is removed. Example: 2 photos plus the slot, with 1 more picked,
                        // give 4 entries; removing the slot leaves 3 photos.
                        if (furList.size() > 3) {
                            furList.remove(new ImageUIModel(""));
                        }
                        refreshFurNum();
                        furAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    dismissLoading();
                    ToastUtils.showShort(R.string.compress_error);
                    // A failed file still counts toward completion, so the refresh still happens
                    // when the last file is the one that fails.
                    if (++count == photos.size()) {
                        refreshFurNum();
                        furAdapter.notifyDataSetChanged();
                    }
                }
            }).launch();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Same compression flow as the tongue branch, feeding medicalList with a cap of 6.
            final ArrayList<String> photos = Daguerre.obtainResultSet(data);
            Luban.with(this).load(photos).ignoreBy(500).setCompressListener(new OnCompressListener() {
                int count = 0;

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(File file) {
                    dismissLoading();
                    count++;
                    int index = medicalList.indexOf(new ImageUIModel(""));
                    medicalList.add(index, new ImageUIModel(file.getPath()));
                    if (count == photos.size()) {
                        // More than 6 entries means the record strip is full, so its add slot is
                        // dropped.
                        if (medicalList.size() > 6) {
                            medicalList.remove(new ImageUIModel(""));
                        }
                        refreshMedicalNum();
                        medicalAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    dismissLoading();
                    ToastUtils.showShort(R.string.compress_error);
                    // As in the tongue branch, a failure still advances the count toward the final
                    // refresh.
                    if (++count == photos.size()) {
                        refreshMedicalNum();
                        medicalAdapter.notifyDataSetChanged();
                    }
                }


            }).launch();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {    //视频处理
            // The picked video keeps its file name, and the compression target is placed in a
            // video folder under the external cache directory.
            final String path = Daguerre.obtainResult(data);
            String substring = path.substring(path.lastIndexOf("/") + 1);
            File cacheDir = new File(getExternalCacheDir().getPath() + "/video");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            // videoPath points at the compression target before compressVideo runs. compressVideo
            // replaces it with the source path when the file is small enough.
            videoPath = cacheDir.getPath() + "/" + substring;
            compressVideo(path);
        }
    }

    private void compressVideo(String path) {
        File file = new File(path);
        // Only files larger than 10 MB (10,485,760 bytes) are compressed. Smaller files are used
        // where they are.
        if (file.length() > 1024 * 1024 * 10) {
            // The progress dialog cannot be dismissed by touch or back. Its cancel button stops
            // the task and clears videoPath, so no video is attached.
            final MaterialDialog md = new MaterialDialog.Builder(mAct)
                    .canceledOnTouchOutside(false)
                    .negativeText("取消")
                    .cancelable(false)
                    .onNegative((dialog, which) -> {
                        VideoCompress.stopTask();
                        videoPath = "";
                    }).progress(false, 100)
                    .content("正在压缩")
                    .build();
            // Low-quality compression reads from path and writes to the videoPath chosen in
            // onActivityResult. The reported percent drives the dialog's 0 to 100 bar.
            VideoCompress.compressVideoLow(path, videoPath, new VideoCompress.CompressListener() {
                @Override
                public void onStart() {
                    md.show();
                    LogUtils.d("开始：" + System.currentTimeMillis());
                }

                @Override
                public void onSuccess() {
                    md.dismiss();
                    LogUtils.d("结束：" + System.currentTimeMillis());
                    // After success, the thumbnail and controls show the compressed file.
                    GlideApp.with(mAct).load(videoPath).into(mAddRecordIvVideo);
                    switchVideo(true);
                    // The video title, which uploadVideo later sends, is set to today's date in
                    // yyyy-MM-dd.
                    mAddRecordTvVideoTime.setText(TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd")));
                }

                @Override
                public void onFail() {
                    md.dismiss();
                    // On failure the user may retry. A retry runs compressVideo again with the
                    // same source path and the same target.
                    new MaterialDialog.Builder(mAct).content("压缩失败，是否重试")
                            .positiveText("压缩")
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    compressVideo(path);
                                }
                            }).build().show();
                }

                @Override
                public void onProgress(float percent) {
                    md.setProgress((int) percent);
                }
            });
        } else {
            // A small file is attached directly, so uploadVideo sends the original file.
            videoPath = path;
            GlideApp.with(mAct).load(videoPath).into(mAddRecordIvVideo);
            switchVideo(true);
            mAddRecordTvVideoTime.setText(TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd")));
        }
    }

    //视频处理
    private void switchVideo(boolean on) {
        // Shows or hides the close button, hint, date and play icon together. The callers set the
        // thumbnail image separately.
        if (on) {
            mAddRecordIvCloseVideo.setVisibility(View.VISIBLE);
            mAddRecordTvVideoHint.setVisibility(View.VISIBLE);
            mAddRecordTvVideoTime.setVisibility(View.VISIBLE);
            mAddRecordIvVideoPlay.setVisibility(View.VISIBLE);
        } else {
            mAddRecordIvCloseVideo.setVisibility(View.GONE);
            mAddRecordTvVideoHint.setVisibility(View.GONE);
            mAddRecordTvVideoTime.setVisibility(View.GONE);
            mAddRecordIvVideoPlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back first dismisses an open voice dialog, then an open text dialog. Only when neither
        // is showing are both dialog instances closed and the screen left.
        if (VoiceDialog.getInstance(mAct).isShowing()) {
            VoiceDialog.getInstance(mAct).dismiss();
        } else {
            if (TextDialog.getInstance(mAct).isShowing()) {
                TextDialog.getInstance(mAct).dismiss();
            } else {
                VoiceDialog.close();
                TextDialog.close();
                super.onBackPressedSupport();
            }
        }
    }


    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    private void openVideoSelectRadioMethod() {
        // With no video, the video picker opens under request code 1. With a video, videoPath is
        // previewed as the only item in PreviewResourceActivity.
        if (StringUtils.isEmpty(videoPath)) {
            Daguerre.with(this)
                    .spanCount(3)
                    .mimeType(Daguerre.MIME_TYPE_VIDEO)
                    .setImageLoader(new ImageLoader() {
                        @Override
                        public void loadImage(Context context, ImageView imageView, String uri, boolean previewImages, boolean animate) {
                            GlideApp.with(context).load(uri).into(imageView);
                        }

                        @Override
                        public void loadPreviewImage(Context context, ImageView imageView, String uri, boolean previewImages, boolean animate) {
                            GlideApp.with(context).load(uri).into(imageView);
                        }

                        @Override
                        public void loadAlbumImage(Context context, ImageView imageView, String uri) {
                            GlideApp.with(context).load(uri).into(imageView);
                        }
                    })
                    .launch(1);
        } else {
            Bundle bundle = new Bundle();
            ArrayList arrayList = new ArrayList();
            arrayList.add(videoPath);
            bundle.putSerializable("images_string", arrayList);
            bundle.putSerializable("position", 0);
            ActivityUtils.startActivity(bundle, PreviewResourceActivity.class);
        }
    }

    /**
     * Reads every text section and the remark at save time, so whatever the views show is what
     * gets sent.
     */
    private void save() {
        String zs = mAddRecordRmlZs.getContent();
        String xbs = mAddRecordRmlXbs.getContent();
        String kxz = mAddRecordRmlKxz.getContent();
        String wwj = mAddRecordRmlWwwq.getContent();
        String fzjc = mAddRecordRmlFzjc.getContent();
        String bzfx = mAddRecordRmlBzfx.getContent();
        String zd = mAddRecordRmlZd.getContent();
        String zlzf = mAddRecordRmlZlzf.getContent();
        String remarks = mAddRecordEtRemark.getText().toString();

        // Saving is refused when all eight sections and the remark are empty. Photos, video and
        // prescriptions alone do not allow a save.
        if (TextUtils.isEmpty(zs) && TextUtils.isEmpty(xbs)
                && TextUtils.isEmpty(kxz) && TextUtils.isEmpty(wwj) && TextUtils.isEmpty(fzjc)
                && TextUtils.isEmpty(bzfx) && TextUtils.isEmpty(zd)
                && TextUtils.isEmpty(zlzf) && TextUtils.isEmpty(remarks)) {
            ToastUtils.showShort("请先填写信息再保存");
            return;
        }
        HttpParams httpParams = new HttpParams();
        httpParams.put("symptom", zs);
        httpParams.put("present_history", xbs);
        httpParams.put("present", kxz);
        httpParams.put("look", wwj);
        httpParams.put("auxiliary", fzjc);
        httpParams.put("dialectical", bzfx);
        httpParams.put("diagnose", zd);
        httpParams.put("therapy", zlzf);
        httpParams.put("remark", remarks);
        // A new record also carries is_first=1 and the patient id from the extras.
        if (record_id <= 0) {
            httpParams.put("is_first", 1);
            httpParams.put("patient_id", patient_id);
        }
        // Prescriptions go into the body only for a record not yet on the server. A loaded
        // record's prescriptions are removed through the API call in the delete handler instead.
        if (mRecordModel.getId() <= 0) {
            //是添加的病历才需要添加处方
            for (int i = 0; i < prescriptionModels.size(); i++) {
                PrescriptionModel model = prescriptionModels.get(i);
                // Keys use nested form-style indices. For example, the second drug of the first
                // prescription is sent as recipes[0][drugs][1][name] and
                // recipes[0][drugs][1][weight].
                httpParams.put("recipes[" + i + "][name]", model.getName());
                httpParams.put("recipes[" + i + "][method]", model.getMethod());
                httpParams.put("recipes[" + i + "][all_dose]", model.getAll_dose());
                httpParams.put("recipes[" + i + "][daily_dose]", model.getDaily_dose());
                httpParams.put("recipes[" + i + "][per_dose_times]", model.getPer_dose_times());
                List<DrugsModel> drugs = model.getDrugs();
                for (int j = 0; j < drugs.size(); j++) {
                    DrugsModel drugsModel = drugs.get(j);
                    httpParams.put("recipes[" + i + "][drugs][" + j + "][name]", drugsModel.getName());
                    httpParams.put("recipes[" + i + "][drugs][" + j + "][weight]", drugsModel.getWeight());
                }
            }
        }

        // With no record id the record is created by POST. Otherwise the id fills {id} in the
        // update URL and the request is sent by PUT.
        if (record_id <= 0) {
            //添加
            saveObservable = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
                            },
                    Api.POST_CREATE_RECORD, httpParams);
        } else {
            //修改
            String url = Api.PUT_RECORD;
            url = url.replace("{id}", record_id + "");
            saveObservable = ServerApi.putData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
            }, url, httpParams);
        }

        // flatMap starts the uploads only after the create or update response arrives, so they use
        // the id the server returned.
        saveObservable.flatMap(new Function<StdpResponse<HashMap<String, Object>>,
                Observable<StdpResponse<HashMap<String, Object>>>>() {
            @Override
            public Observable<StdpResponse<HashMap<String, Object>>> apply(StdpResponse<HashMap<String, Object>> stdpResponse) throws Exception {
                //唯一id 继续上传视频和图片
                if (stdpResponse.data != null) {
                    //上面成功 上传数据
                    String s = stdpResponse.data.get("id") + "";
                    // Gson reads untyped numbers into a HashMap as Double, so an id of 12 arrives
                    // as "12.0". Stripping ".0" leaves "12" for parseInt.
                    if (!StringUtils.isEmpty(s)) {
                        record_id = Integer.parseInt(s.replace(".0", ""));
                    }
                }
                // observables must be emptied before uploadVideo and uploadImage refill it. Both
                // must run after record_id is set, because they copy it into each request.
                observables.clear();
                uploadVideo();
                uploadImage();
                Observable<StdpResponse<HashMap<String, Object>>> stdpResponseObservable = null;
                // The requests are merged one by one into a single Observable. It completes only
                // after every upload has completed, and fails as soon as any one fails.
                for (Observable<StdpResponse<HashMap<String, Object>>> ob : observables) {
                    if (null == stdpResponseObservable) {
                        stdpResponseObservable = ob;
                    } else {
                        stdpResponseObservable = stdpResponseObservable.mergeWith(ob);
                    }
                }
                // With nothing to upload, an empty Observable is returned. It still completes, so
                // the success path below runs.
                if (stdpResponseObservable == null) {
                    return Observable.empty();
                }
                // The merged uploads are subscribed on the io scheduler, and their results are
                // delivered on the main thread.
                return stdpResponseObservable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new StdpObservable<StdpResponse<HashMap<String, Object>>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(StdpResponse<HashMap<String, Object>> stdpResponse) {
                        // Individual upload responses need no handling here; only completion
                        // matters.
                        super.onNext(stdpResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                    }

                    // Success is reported only on completion, after the save and every upload. An
                    // error at any step only dismisses the loading state through onError.
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        ToastUtils.showShort("保存成功");
                        // If the patient detail screen is on the back stack, it is notified with
                        // the "refresh_record" event and only this screen closes. Otherwise the
                        // stack is unwound back to MainActivity.
                        if (ActivityUtils.isActivityExistsInStack(PatientInfoActivity.class)) {
                            EventBus.getDefault().post("refresh_record");
                            ActivityUtils.finishActivity(mAct);
                        } else {
                            ActivityUtils.finishToActivity(MainActivity.class, false);
                        }
                    }
                });

    }

    private void uploadVideo() {
        // Only a video path that is non-empty and does not begin with Api.HOST is uploaded. Its
        // title and description are read from the date and hint views at save time.
        if (videoPath != null && !videoPath.isEmpty() && !videoPath.startsWith(Api.HOST)) {
            HttpParams httpParams = new HttpParams();
            httpParams.put("file", new File(videoPath));
            httpParams.put("type", "video");
            // record_id here is the value that the flatMap step has just set.
            httpParams.put("record_id", record_id);
            httpParams.put("title", mAddRecordTvVideoTime.getText().toString());
            httpParams.put("description", mAddRecordTvVideoHint.getText().toString());
            Observable<StdpResponse<HashMap<String, Object>>> observable = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
                    },
                    Api.POST_RECORD_ATTACHEMENT, httpParams);
            observables.add(observable);
        }
    }


    private void uploadImage() {
        // Only entries with no server id and a non-empty small URL are uploaded, which leaves out
        // the add slot. The small URL is used as the local file path.
        for (ImageUIModel furModel : furList) {
            if (furModel.getId() <= 0 && !furModel.getSmall_url().isEmpty()) {
                //需要上传
                HttpParams httpParams = new HttpParams();
                httpParams.put("record_id", record_id);
                httpParams.put("type", "tongue");
                httpParams.put("file", new File(furModel.getSmall_url()));
                uploadAttachment(httpParams);
            }
        }

        // Same rule for record photos, sent with type "record" instead of "tongue".
        for (ImageUIModel mediaModel : medicalList) {
            if (mediaModel.getId() <= 0 && !mediaModel.getSmall_url().isEmpty()) {
                //需要上传
                HttpParams httpParams = new HttpParams();
                httpParams.put("record_id", record_id);
                httpParams.put("type", "record");
                httpParams.put("file", new File(mediaModel.getSmall_url()));
                uploadAttachment(httpParams);
            }
        }
    }

    /**
     * Adds one attachment request, already set to the io and main-thread schedulers, to the shared
     * list that save merges.
     */
    private void uploadAttachment(HttpParams httpParams) {
        Observable<StdpResponse<HashMap<String, Object>>> observable = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
                        },
                Api.POST_RECORD_ATTACHEMENT, httpParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observables.add(observable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_record_et_remark:
                // An empty remark opens the voice input dialog; existing text opens the text
                // dialog seeded with that text. Both write their result back into the remark view.
                // A dialog that is already showing is left as it is.
                final String content = mAddRecordEtRemark.getText().toString();
                if (StringUtils.isEmpty(content)) {
                    VoiceDialog dialog = VoiceDialog.getInstance(mAct);
                    if (dialog.isShowing()) {
                        return;
                    }
                    dialog.setContent("");
                    dialog.setCallBack(contents -> mAddRecordEtRemark.setText(contents));
                    dialog.show();
                } else {
                    TextDialog dialog = TextDialog.getInstance(mAct);
                    if (dialog.isShowing()) {
                        return;
                    }
                    dialog.setContent(content);
                    dialog.setCallBack(contents -> mAddRecordEtRemark.setText(contents));
                    dialog.show();
                }
                break;
            case R.id.add_record_iv_video:   //录制视频
                openVideoSelectRadioMethod();
                break;
            case R.id.add_record_iv_video_close:  //关闭动作
                // Removing the video hides its controls and clears videoPath, so save uploads
                // nothing and the next tap opens the picker. The placeholder image is restored and
                // the date reset to today.
                switchVideo(false);
                videoPath = "";
                GlideApp.with(this).load(R.drawable.ic_record_video).into(mAddRecordIvVideo);
                mAddRecordTvVideoTime.setText(TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd")));
                break;
            case R.id.add_record_ll_open_detail:
                //展开详情
                mAddRecordLlDetail.setVisibility(View.VISIBLE);
                // Opens the detail panel and hides the open button, the reverse of the shrink case
                // below.
                mAddRecordFlShrink.setVisibility(View.VISIBLE);
                mAddRecordLlOpenDetail.setVisibility(View.GONE);
                break;
            case R.id.add_record_menu_rl_cf:
                //开具处方
                Bundle bundle = new Bundle();
                // The prescription picker receives the current list and record id. The
                // SELECT2RECORD branch of onReceive is what appends new prescriptions to this
                // list.
                bundle.putInt("record_id", record_id);
                bundle.putSerializable("recipes", prescriptionModels);
                ActivityUtils.startActivity(bundle, SelectPrescribeActivity.class);
                break;
            case R.id.add_record_save:
                //保存
                save();
                break;
            case R.id.add_record_tv_shrink: //收起详情
                // Collapses the detail panel and shows the open button again.
                mAddRecordLlDetail.setVisibility(View.GONE);
                mAddRecordFlShrink.setVisibility(View.GONE);
                mAddRecordLlOpenDetail.setVisibility(View.VISIBLE);
                break;
            case R.id.add_record_tv_video_hint: //添加视频解说
                try {
                    // A description already saved with a loaded video blocks editing and returns.
                    // A null in the chain, an empty video list or an empty description all raise
                    // an exception, and the catch opens the input dialog.
                    String s = mRecordModel.getAttachments().getVideo().get(0).getDescription();
                    if (StringUtils.isEmpty(s)) {
                        throw new Exception("可以添加");
                    }
                    return;
                } catch (Exception e) {
                    String s = mAddRecordTvVideoHint.getText().toString();
                    String title = "添加解说";
                    // The default "添加解说" prompt means there is no narration yet, so the dialog
                    // starts empty under the add title. Any other text is offered for editing
                    // under the edit title.
                    if (!s.equals("添加解说")) {
                        title = "编辑解说";
                    } else {
                        s = "";
                    }
                    // The narration is limited to 50 characters and is written back into the hint
                    // view, which is where uploadVideo reads the description.
                    new InputDialog(this).setTitle(title)
                            .setValue(s)
                            .setEditHint("视频解说")
                            .setMaxLength(50)
                            .setCallBack(contents -> mAddRecordTvVideoHint.setText(contents))
                            .show();
                }
                break;
        }
    }
}
