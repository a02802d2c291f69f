/*
 * Shows one patient's medical record, with the patient's sex, name and phone in a header view
 * above a list and the record itself fetched by id and expanded into list rows. initView inflates
 * the header and finds its widgets. onAfterView reads the intent extras, attaches the header to a
 * RecordPreviewAdapter and starts the request. When the record arrives, handleResponse rebuilds
 * the rows. In this file the models list is changed only in handleResponse, and each rebuild ends
 * with notifyDataSetChanged.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.RecordPreviewAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.RecordConstant;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.RecordUIModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.chinesemedicine.model.record.RecordModel;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PatientInfoFollowActivity extends StdpActvity {

    private RecyclerView mLayoutPatientInfoRvContent;
    private RecyclerView mLayoutPatientInfoRv;
    private TextView mItemRecordHeadLayoutName;
    private TextView mItemRecordHeadLayoutPhone;
    private TextView mItemRecordHeadLayoutSex;
    private View headerView;
    private RecordPreviewAdapter recordPreviewAdapter;
    /**
     * Row models given to the adapter's constructor in onAfterView; handleResponse clears and
     * refills this list for each record received.
     */
    private List<RecordUIModel> models = new ArrayList<>();
    private TextView mPatientInfoAddRecord;
    private boolean isPreview;
    private PatientModel patientModel;
    private int patient_id;

    @Override
    protected String setTitle() {
        return "患者";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_patient_info;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {

    }

    /**
     * Depends on initView having already assigned headerView and the header TextViews. A missing
     * record_id extra yields 0, which is still placed into the request URL as the id.
     */
    @Override
    protected void onAfterView() {
        patientModel = (PatientModel) getIntent().getExtras().getSerializable("patient_model");
        int recordId = getIntent().getExtras().getInt("record_id", 0);
        isPreview = getIntent().getBooleanExtra("isPreview", false);
        recordPreviewAdapter = new RecordPreviewAdapter(models);
        recordPreviewAdapter.setHeaderView(headerView);
        mLayoutPatientInfoRvContent.setLayoutManager(new LinearLayoutManager(this));
        mLayoutPatientInfoRvContent.setAdapter(recordPreviewAdapter);
        handlePatient(patientModel);
       getRecord(recordId);
    }

    @Override
    protected void initView() {
        mLayoutPatientInfoRvContent = (RecyclerView) findViewById(R.id.layout_patient_info_rv_content);
        // The header is inflated with no parent and is never added to this activity's layout
        // directly; it appears only through recordPreviewAdapter.setHeaderView in onAfterView.
        headerView = LayoutInflater.from(this).inflate(R.layout.item_record_head_layout, null, false);
        mItemRecordHeadLayoutName = (TextView) headerView.findViewById(R.id.item_record_head_layout_name);
        mItemRecordHeadLayoutPhone = (TextView) headerView.findViewById(R.id.item_record_head_layout_phone);
        mItemRecordHeadLayoutSex = (TextView) headerView.findViewById(R.id.item_record_head_layout_sex);
        mLayoutPatientInfoRv = (RecyclerView) headerView.findViewById(R.id.item_record_head_layout_rv);
    }

    /**
     * Fills the header and the toolbar title. The name goes through the same formatStr call with
     * 10 in both places, so the title and the header show identical text.
     */
    private void handlePatient(PatientModel patientModel) {
        this.patientModel = patientModel;
        mItemRecordHeadLayoutSex.setText(patientModel.getSexStr());
        mTitleTv.setText(StringUtils.formatStr(patientModel.getName(), 10));
        mItemRecordHeadLayoutName.setText(StringUtils.formatStr(patientModel.getName(), 10));
        mItemRecordHeadLayoutPhone.setText(patientModel.getPhone());
    }

    /**
     * 获取病历详情请求
     *
     * @param recordId 病历id
     */
    private void getRecord(int recordId) {
        // For recordId 42 the "{id}" placeholder in Api.GET_RECORD_ID becomes "42"; the rest of
        // the template is unchanged.
        String url = Api.GET_RECORD_ID.replace("{id}", recordId + "");
        // The request runs on the io scheduler and only the response's data field is passed on.
        // Results are delivered on the main thread so handleResponse can touch views. Loading is
        // shown on subscribe and dismissed in both onError and onComplete, so either ending clears
        // it.
        ServerApi.getData(new TypeToken<StdpResponse<RecordModel>>() {
        }
                , url
                , null
        ).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map(recordModelStdpResponse -> recordModelStdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<RecordModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        // Hands the subscription to the activity through addDisposable.
                        addDisposable(d);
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
                        // The success toast comes from onComplete, after onNext has already
                        // rebuilt the list.
                        ToastUtils.showShort("获取成功");
                    }
                });
    }

    /**
     * 处理请求结果
     * @param model 病历详情
     */
    private void handleResponse(RecordModel model) {
        // Clearing first makes a second response replace the rows instead of appending a duplicate
        // set.
        models.clear();
        // Besides the row list, the adapter also receives the whole record object.
        recordPreviewAdapter.setModel(model);
        // 第一个参数为条目的显示类型
        models.add(new RecordUIModel(RecordConstant.TITLE, "患者病历"));
        // Rows appear in insertion order: one title, six CONTENT sections, diagnosis and therapy
        // as ZD rows, one CF row per prescription, then the remark as a CONTENT row.
        models.add(new RecordUIModel(RecordConstant.CONTENT, "主诉", model.getSymptom()));
        models.add(new RecordUIModel(RecordConstant.CONTENT, "现病史", model.getPresent_history()));
        models.add(new RecordUIModel(RecordConstant.CONTENT, "刻下症", model.getPresent()));
        models.add(new RecordUIModel(RecordConstant.CONTENT, "望闻问切", model.getLook()));

        models.add(new RecordUIModel(RecordConstant.CONTENT, "辅助检查", model.getAuxiliary()));
        
        models.add(new RecordUIModel(RecordConstant.CONTENT, "辩证分析", model.getDialectical()));
        models.add(new RecordUIModel(RecordConstant.ZD, "诊断", model.getDiagnose()));
        models.add(new RecordUIModel(RecordConstant.ZD, "治疗", model.getTherapy()));
        // The inner RecyclerView inside the header is hidden every time a record is shown.
        mLayoutPatientInfoRv.setVisibility(View.GONE);

        List<PrescriptionModel> recipes = model.getRecipes();
        // A null or empty recipe list adds no CF rows, and the remark row still follows.
        if (recipes != null && !recipes.isEmpty()) {
            for (PrescriptionModel prescription : recipes) {
                models.add(new RecordUIModel(RecordConstant.CF, prescription));
            }
        }

        models.add(new RecordUIModel(RecordConstant.CONTENT, "备注", model.getRemark()));
        // With no recipes the list holds 10 rows, and with two recipes it holds 12 (1 title + 6
        // content + 2 ZD + 2 CF + 1 remark); the header is not one of them.
        recordPreviewAdapter.notifyDataSetChanged();

    }
}
