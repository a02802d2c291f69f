/*
 * Lets the user fill in or edit a follow-up medical record for one patient, including its list of
 * prescriptions, and save it to the server. onAfterView sets up the prescription list and reads
 * the patient and an optional record id from the intent extras. A positive id triggers
 * getRecordInfo, whose result becomes mRecordModel and fills the screen through handleResponse.
 * Prescriptions arrive through EventBus events in onReceive and are kept in prescriptionModels,
 * which recipeAdapter displays. save collects every field, creates or updates the record, then
 * broadcasts a refresh string and closes the screen.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.RecordRecipeAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.chinesemedicine.model.record.RecordModel;
import cn.com.jalrilia.chinesemedicine.widget.RecordMenuLayout;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddFollowActivity extends StdpActvity implements View.OnClickListener{

    private RecordMenuLayout mAddRecordRmlRemark;
    private RecordMenuLayout mAddRecordRmlZs;
    private RecordMenuLayout mAddRecordRmlXbs;
    private RecordMenuLayout mAddRecordRmlKxz;
    private RecordMenuLayout mAddRecordRmlWwwq;
    private RecordMenuLayout mAddRecordRmlFzjc;
    private RecordMenuLayout mAddRecordRmlBzfx;
    private RecordMenuLayout mAddRecordRmlZd;
    private RecordMenuLayout mAddRecordRmlZlzf;
    private RelativeLayout mAddRecordRlCf;
    private RecyclerView mAddRecordRvCf;
    private TextView mAddRecordSave;
    /**
     * Patient passed in the extras; its name, phone and sex fill the header, and its id is sent as
     * patient_id when a new record is created.
     */
    private PatientModel model;
    /**
     * Starts as an empty RecordModel so getId() can be checked before anything loads;
     * getRecordInfo replaces it with the server copy. A positive id marks a saved record: deletes
     * then go to the server, and save no longer resends the recipes.
     */
    private RecordModel mRecordModel= new RecordModel();
    /**
     * Backing list shared with recipeAdapter, so adapter positions equal indices here; each change
     * below is paired with the matching notify call to keep the two in step.
     */
    private List<PrescriptionModel> prescriptionModels;
    private RecordRecipeAdapter recipeAdapter;
    /**
     * Zero or less means the record is new. It is set from the extras when editing and from the id
     * the server returns after a save. save uses it to pick POST or PUT, and it is passed to both
     * prescription screens.
     */
    private int record_id;
    private TextView mAddRecordName;
    private TextView mAddRecordPhone;
    private TextView mAddRecordSex;


    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        prescriptionModels = new ArrayList<>();
        recipeAdapter = new RecordRecipeAdapter(prescriptionModels);
        mAddRecordRvCf.setLayoutManager(new LinearLayoutManager(this));
        mAddRecordRvCf.setAdapter(recipeAdapter);
        // Divider inset derived from a size of 30 through AutoUtils so it scales with the screen;
        // margin(left, right) insets only the left edge.
        int margin = (int) AutoUtils.getDisplayTextSize(30.0);
        mAddRecordRvCf.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .margin(margin,0)
                .color(getResources().getColor(R.color.d9divier))
                .build());
        // Opens the editor with type RECORD2RECIPE, the record id and this row's position. The
        // edited copy comes back to onReceive as RECIPE2RECORD with the same position and replaces
        // this entry in place.
        recipeAdapter.setOnItemClickListener((adapter, view, position) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("type", StdpEvent.RECORD2RECIPE);
            bundle.putInt("record_id", record_id);
            bundle.putInt("position", position);
            bundle.putSerializable("model", prescriptionModels.get(position));
            ActivityUtils.startActivity(bundle, AddPrescribeActivity.class);
        });
        recipeAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // This local shadows the patient field; it is the tapped prescription, whose id
                // goes into the delete URL.
                final PrescriptionModel model = prescriptionModels.get(position);
                switch (view.getId()){
                    case R.id.item_record_recipe_del:
                        // A saved record needs the recipe removed on the server as well
                        if (mRecordModel.getId() > 0) {
                            new MaterialDialog.Builder(mAct)
                                    .content("是否删除该处方")
                                    .positiveText("删除")
                                    .negativeText("取消")
                                    .onPositive((dialog, action) -> {
                                        // Both placeholders are filled from ids, e.g. recipe 7 on
                                        // record 12 gives {id}=7 and {record_id}=12.
                                        String url = Api.DEL_RECORD_RECIPE
                                                .replace("{id}", model.getId() +"")
                                                .replace("{record_id}", mRecordModel.getId()+"");
                                        // The request runs on an io thread and shows loading when
                                        // subscribed; callbacks run on the main thread, so the
                                        // list and adapter can be touched directly.
                                        ServerApi.delData(new TypeToken<StdpResponse>(){}, url)
                                                .subscribeOn(Schedulers.io())
                                                .doOnSubscribe(disposable -> showLoading())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new StdpObservable<StdpResponse>(){
                                                    @Override
                                                    public void onSubscribe(Disposable disposable) {
                                                        super.onSubscribe(disposable);
                                                        addDisposable(disposable);
                                                    }

                                                    @Override
                                                    public void onNext(StdpResponse response) {
                                                        super.onNext(response);
                                                        ToastUtils.showShort(R.string.del_success);
                                                        // The row is removed only after the server reports
                                                        // success, so a failed delete leaves the list as the
                                                        // server has it.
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
                        }else {
                            // An unsaved record's recipes exist only in this list, so the row is
                            // dropped at once, with no confirmation or request.
                            ToastUtils.showShort(R.string.del_success);
                            prescriptionModels.remove(position);
                            recipeAdapter.notifyItemRemoved(position);
                        }
                        break;
                }
            }
        });
        Bundle bundle = getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so an absent record_id falls through to
        // new-record mode and leaves the field unchanged.
        int record_id = bundle.getInt("record_id");
        model = (PatientModel) bundle.getSerializable("model");
        mAddRecordName.setText(StringUtils.formatStr(model.getName(), 10));
        mAddRecordPhone.setText(model.getPhone());
        // A sex value of 0 shows as female; any other value shows as male.
        mAddRecordSex.setText(model.getSex() == 0 ? "女" : "男");
        if (record_id > 0) {
            this.record_id = record_id;
            getRecordInfo();
        }
    }

    private void getRecordInfo() {
        // The record id replaces the {id} placeholder, e.g. 12 turns the template into the URL of
        // record 12.
        String recordUrl = Api.GET_RECORD_ID.replace("{id}", record_id+"");
        ServerApi.getData(new TypeToken<StdpResponse<RecordModel>>(){}, recordUrl, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map(recordModelStdpResponse -> recordModelStdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<RecordModel>(){
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(RecordModel recordModel) {
                        super.onNext(recordModel);
                        // Stored before handleResponse so later deletes and save see the loaded
                        // id.
                        AddFollowActivity.this.mRecordModel = recordModel;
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

    /**
     * Runs on the main thread. RECIPE2RECORD replaces the entry at event.position and ignores
     * negative positions. SELECT2RECORD appends the chosen prescriptions and notifies the range
     * starting at the old size, e.g. 2 existing plus 3 chosen notifies positions 2 to 4. Either
     * way the list is made visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(StdpEvent.PrescribeListEvent event){
        if (event.type == StdpEvent.RECIPE2RECORD) {
            int index = event.position;
            if (index >= 0) {
                if (mAddRecordRvCf.getVisibility() != View.VISIBLE) {
                    mAddRecordRvCf.setVisibility(View.VISIBLE);
                }
                // set needs the index to be within the current list; the position is the one
                // handed to the editor when the row was tapped.
                prescriptionModels.set(index, event.prescribes);
                recipeAdapter.notifyItemChanged(index);
            }
        } else if (event.type == StdpEvent.SELECT2RECORD) {
            int size = prescriptionModels.size();
            if (mAddRecordRvCf.getVisibility() != View.VISIBLE) {
                mAddRecordRvCf.setVisibility(View.VISIBLE);
            }
            prescriptionModels.addAll(event.prescriptionModels);
            recipeAdapter.notifyItemRangeInserted(size, event.prescriptionModels.size());
        }
    }

    /**
     * Switches the title to edit mode. Each non-empty text field fills its menu item and changes
     * that item's hint, while empty fields keep their default hint. The server's recipes are
     * appended after any already in the list rather than replacing them.
     */
    private void handleResponse(RecordModel recordModel){
        mTitleTv.setText("编辑病历");
        if (!StringUtils.isEmpty(recordModel.getSymptom())) {
            mAddRecordRmlZs.setContent(recordModel.getSymptom());
            mAddRecordRmlZs.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getPresent_history())) {
            mAddRecordRmlXbs.setContent(recordModel.getPresent_history());
            mAddRecordRmlXbs.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getPresent())) {
            mAddRecordRmlKxz.setContent(recordModel.getPresent());
            mAddRecordRmlKxz.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getLook())) {
            mAddRecordRmlWwwq.setContent(recordModel.getLook());
            mAddRecordRmlWwwq.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getAuxiliary())) {
            mAddRecordRmlFzjc.setContent(recordModel.getAuxiliary());
            mAddRecordRmlFzjc.setHint("编辑");
        }

        if (!StringUtils.isEmpty(recordModel.getDialectical())) {
            mAddRecordRmlBzfx.setContent(recordModel.getDialectical());
            mAddRecordRmlBzfx.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getDiagnose())) {
            mAddRecordRmlZd.setContent(recordModel.getDiagnose());
            mAddRecordRmlZd.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getTherapy())) {
            mAddRecordRmlZlzf.setContent(recordModel.getTherapy());
            mAddRecordRmlZlzf.setHint("编辑");
        }
        if (!StringUtils.isEmpty(recordModel.getRemark())) {
            mAddRecordRmlRemark.setContent(recordModel.getRemark());
            mAddRecordRmlRemark.setHint("编辑");
        }
        if (recordModel.getRecipes() != null && !recordModel.getRecipes().isEmpty()) {
            if (mAddRecordRvCf.getVisibility() != View.VISIBLE) {
                mAddRecordRvCf.setVisibility(View.VISIBLE);
            }
            // With one local recipe already present and two returned, startPosition is 1 and
            // positions 1 and 2 are notified.
            int startPosition = prescriptionModels.size();
            prescriptionModels.addAll(recordModel.getRecipes());
            recipeAdapter.notifyItemRangeInserted(startPosition, recordModel.getRecipes().size());
        }

    }

    /**
     * Binds every view by id and must run before onAfterView, which uses mAddRecordRvCf and the
     * header views. Only the prescription row and the save button get click handling here.
     */
    @Override
    protected void initView() {
        mAddRecordSave = (TextView) findViewById(R.id.add_record_save);
        mAddRecordRvCf = (RecyclerView) findViewById(R.id.add_record_cf_rv);
        mAddRecordRlCf = (RelativeLayout) findViewById(R.id.add_record_menu_rl_cf);
        mAddRecordRmlRemark = (RecordMenuLayout) findViewById(R.id.add_record_rml_remark);
        mAddRecordRmlZs = (RecordMenuLayout) findViewById(R.id.add_record_rml_zs);
        mAddRecordRmlXbs = (RecordMenuLayout) findViewById(R.id.add_record_rml_xbs);
        mAddRecordRmlKxz = (RecordMenuLayout) findViewById(R.id.add_record_rml_kxz);
        mAddRecordRmlWwwq = (RecordMenuLayout) findViewById(R.id.add_record_rml_wwwq);
        mAddRecordRmlFzjc = (RecordMenuLayout) findViewById(R.id.add_record_rml_fzjc);
        mAddRecordRmlBzfx = (RecordMenuLayout) findViewById(R.id.add_record_rml_bzfx);
        mAddRecordRmlZd = (RecordMenuLayout) findViewById(R.id.add_record_rml_zd);
        mAddRecordRmlZlzf = (RecordMenuLayout) findViewById(R.id.add_record_rml_zlzf);
        mAddRecordName = (TextView) findViewById(R.id.layout_patient_head_layout_name);
        mAddRecordPhone = (TextView) findViewById(R.id.layout_patient_head_layout_phone);
        mAddRecordSex = (TextView) findViewById(R.id.layout_patient_head_layout_sex);
        mAddRecordRlCf.setOnClickListener(this);
        mAddRecordSave.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_follow;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return "添加复诊";
    }

    /**
     * The prescription row opens SelectPrescribeActivity with the current record id; the choices
     * come back to onReceive as a SELECT2RECORD event.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_record_save: {
                save();
                break;
            }
            case R.id.add_record_menu_rl_cf: {
                Bundle bundle = new Bundle();
                bundle.putInt("record_id", record_id);
                ActivityUtils.startActivity(bundle, SelectPrescribeActivity.class);
                break;
            }
        }
    }

    /**
     * Refuses to save when all nine text fields are empty, so at least one must hold text.
     */
    private void save() {
        String symptom = mAddRecordRmlZs.getContent();
        String present_history = mAddRecordRmlXbs.getContent();
        String present = mAddRecordRmlKxz.getContent();
        String look = mAddRecordRmlWwwq.getContent();
        String auxiliary = mAddRecordRmlFzjc.getContent();
        String dialectical = mAddRecordRmlBzfx.getContent();
        String diagnose = mAddRecordRmlZd.getContent();
        String therapy = mAddRecordRmlZlzf.getContent();
        String remark = mAddRecordRmlRemark.getContent();
        if (TextUtils.isEmpty(symptom) && TextUtils.isEmpty(present_history) && TextUtils.isEmpty(present)
                && TextUtils.isEmpty(look) && TextUtils.isEmpty(auxiliary) && TextUtils.isEmpty(dialectical)
                && TextUtils.isEmpty(diagnose) && TextUtils.isEmpty(therapy) && TextUtils.isEmpty(remark)) {
            ToastUtils.showShort("请先填写信息再保存");
            return;
        }
        // All nine fields are sent even when empty, so an edit that clears a field reaches the
        // server as well.
        HttpParams params = new HttpParams();
        params.put("symptom", symptom);
        params.put("present_history", present_history);
        params.put("present", present);
        params.put("look", look);
        params.put("auxiliary", auxiliary);
        params.put("dialectical", dialectical);
        params.put("diagnose", diagnose);
        params.put("therapy", therapy);
        params.put("remark", remark);
        // Only a new record carries is_first 0 and the patient id; an update names the record
        // through the URL instead.
        if (this.record_id <= 0) {
            params.put("is_first", 0);
            params.put("patient_id", model.getId());
        }
        //因为如果是重新编辑的,那么recordModel.getId()一定大于零,所以这里防止重复提交处方,在这里判断
        if (mRecordModel.getId() <= 0) {
            // Recipes are flattened into indexed bracket keys, e.g. the weight of the second drug
            // in the first recipe goes under recipes[0][drugs][1][weight].
            for (int i = 0; i < prescriptionModels.size(); i++) {
                PrescriptionModel prescriptionModel = prescriptionModels.get(i);
                params.put("recipes[" + i + "][name]", prescriptionModel.getName());
                params.put("recipes[" + i + "][method]", prescriptionModel.getMethod());
                params.put("recipes[" + i + "][all_dose]", prescriptionModel.getAll_dose());
                params.put("recipes[" + i + "][daily_dose]", prescriptionModel.getDaily_dose());
                params.put("recipes[" + i + "][per_dose_times]", prescriptionModel.getPer_dose_times());
                List<DrugsModel> drugs = prescriptionModel.getDrugs();
                for (int j = 0; j < drugs.size(); j++) {
                    DrugsModel drug = drugs.get(j);
                    params.put("recipes[" + i + "][drugs][" + j + "][name]", drug.getName());
                    params.put("recipes[" + i + "][drugs][" + j + "][weight]", drug.getWeight());
                }
            }
        }
        String url;
        Observable observable;
        // No record id means a POST to the create endpoint; otherwise the id fills {id} in the
        // update URL and the same params are sent with PUT.
        if (record_id <= 0) {
            url = Api.POST_CREATE_RECORD;
            observable = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String,Integer>>>(){}, url, params);
        } else {
            url = Api.PUT_RECORD.replace("{id}", record_id + "");
            observable = ServerApi.putData(new TypeToken<StdpResponse<HashMap<String,Integer>>>(){}, url, params);
        }

        observable.subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new StdpObservable<StdpResponse<HashMap<String,Integer>>>(true) {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                        LogUtils.d("onSubscribe");
                    }

                    @Override
                    public void onNext(StdpResponse<HashMap<String, Integer>> hashMapStdpResponse) {
                        super.onNext(hashMapStdpResponse);
                        LogUtils.d("onNext");
                        // The response map's "id" entry becomes record_id; when data is null the
                        // previous id is kept.
                        if (hashMapStdpResponse.data != null) {
                            AddFollowActivity.this.record_id = hashMapStdpResponse.data.get("id");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissLoading();
                        LogUtils.d("onError");
                    }

                    @Override
                    public void onComplete() {
                        dismissLoading();
                        LogUtils.d("onComplete");
                        EventBus.getDefault().post("refresh_patient_info");
                        ActivityUtils.finishActivity(mAct);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
