/*
 * Edits one prescription (name, drug list, dose counts, remark) and then either returns it by
 * EventBus or saves it on the server. The intent extras choose the mode. A passed model is shown
 * as is, or its id is used to fetch the full record. Both paths end in handleResponse, which fills
 * the fields and replaces the shared model field. The current drug list goes to MedicinalActivity
 * in a sticky DrugsEvent, and a DrugsEvent received in onRecieveDrug replaces the model's drugs.
 * On save, onClick checks the input and copies it into model, then either posts a
 * PrescribeListEvent and closes or calls saveRecipe, which sends a PUT or POST and posts the event
 * on success.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.chinesemedicine.widget.AutoSplitTextView;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddPrescribeActivity extends StdpActvity implements View.OnClickListener {
    private EditText mAddPrescribeEditName;
    private TextView mAddPrescribeAdd;
    private AutoSplitTextView mAddPrescribeTvDrugs;
    private LinearLayout mAddPrescribeLlFun;
    private TextView mAddPrescribeLlFunValue;
    private EditText mAddPrescribeEtDose;
    private EditText mAddPrescribeEtDoseDay;
    private EditText mAddPrescribeEtFrequency;
    private EditText mAddPrescribeEtRemark;
    private TextView mAddPrescribeSave;


    /**
     * Mode read from the extras and compared with StdpEvent constants. It decides whether data is
     * fetched, whether saving calls the server, which endpoint is used and which event type is
     * posted.
     */
    private int type;
    /**
     * Record the prescription belongs to. In RECORD2RECIPE mode a value of 0 or less skips the
     * server, and a positive value is put into the record update URL.
     */
    private int record_id;
    /**
     * Copied unchanged from the extras into every PrescribeListEvent this screen posts.
     */
    private int position;
    /**
     * Shared state read by the drug picker, the save checks and saveRecipe. It starts as an empty
     * model, so with no extras the screen creates a new template. When extras exist it is replaced
     * by the passed model.
     */
    PrescriptionModel model = new PrescriptionModel();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_prescribe;
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // With no extras, type stays 0, model stays the empty instance and the title stays the one
        // from setTitle.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getInt("type");
            // With SELECT2RECIPE and RECORD2RECIPE the passed model is used as is. Other types use
            // only its id to fetch the full template.
            PrescriptionModel prescriptionModel = (PrescriptionModel) bundle.getSerializable("model");
            record_id = bundle.getInt("record_id");
            position = bundle.getInt("position");
            this.model = prescriptionModel;
            //类型为RECORD2RECIPE或SELECT2RECIPE时直接使用传入的处方
            if (type == StdpEvent.RECORD2RECIPE || type == StdpEvent.SELECT2RECIPE) {
                handleResponse(model);
            } else {
                getPrescription(prescriptionModel.getId());//网络获取处方详情
            }
            // Any extras switch the title from the add title to the edit title, whichever branch
            // ran above.
            mTitleTv.setText("修改处方");
        }
        // Shown when AddRecordActivity is lower in the back stack, meaning the prescription is
        // being edited as part of a record.
        if (ActivityUtils.isActivityExistsInStack(AddRecordActivity.class)) {
            ToastUtils.showLong("在此处修改处方, 不会影响处方模板");
        }
    }

    @Override
    protected void initView() {
        mAddPrescribeEditName = (EditText) findViewById(R.id.add_prescribe_edit_name);
        mAddPrescribeAdd = (TextView) findViewById(R.id.add_prescribe_add);
        mAddPrescribeLlFun = (LinearLayout) findViewById(R.id.add_prescribe_ll_fun);
        mAddPrescribeTvDrugs = (AutoSplitTextView) findViewById(R.id.add_prescribe_tv_drugs);
        mAddPrescribeLlFunValue = (TextView) findViewById(R.id.add_prescribe_ll_fun_value);
        mAddPrescribeEtDose = (EditText) findViewById(R.id.add_prescribe_et_dose);
        mAddPrescribeEtDoseDay = (EditText) findViewById(R.id.add_prescribe_et_doseDay);
        mAddPrescribeEtFrequency = (EditText) findViewById(R.id.add_prescribe_et_frequency);
        mAddPrescribeEtRemark = (EditText) findViewById(R.id.add_prescribe_et_remark);
        mAddPrescribeSave = (TextView) findViewById(R.id.add_prescribe_save);

        mAddPrescribeAdd.setOnClickListener(this);
        mAddPrescribeSave.setOnClickListener(this);

        // Starting text for the taking method. The dialog later looks this text up in
        // method_taking_items to preselect an entry.
        mAddPrescribeLlFunValue.setText("水煎服");

    }

    /**
     * A null list is ignored and the model keeps its drugs. An empty list is stored and clears the
     * text but does not hide the view. For drugs A 10 and B 5 the text becomes "A10g\tB5g",
     * because the loop ends each entry with a tab and the last tab is then removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecieveDrug(StdpEvent.DrugsEvent event) {
        if (event.drugs != null) {
            //添加用药
            this.model.setDrugs(event.drugs);
            ArrayList<DrugsModel> drugs = event.drugs;
            if (!drugs.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (DrugsModel m : drugs) {
                    sb.append(m.getName()).append(m.getWeight()).append("g").append("\t");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                if (drugs.size() > 0) {
                    mAddPrescribeTvDrugs.setVisibility(View.VISIBLE);
                }
                mAddPrescribeTvDrugs.setText(sb.toString());
            } else {
                mAddPrescribeTvDrugs.setText("");
            }
        }
    }

    //获取处方详情
    private void getPrescription(int id) {
        // The "{id}" placeholder is replaced by the id as text, so id 12 yields the URL with "12"
        // in its place.
        String url = Api.GET_PRESCRIPTIONS_ID.replace("{id}", id + "");

        // The request runs on the io scheduler, and showLoading fires when it is subscribed. The
        // map keeps only the data part of the response. RxJava 2 does not allow map to return
        // null, so a response without data ends in onError instead of onNext.
        Observable<PrescriptionModel> observable =
                ServerApi.getData(new TypeToken<StdpResponse<PrescriptionModel>>() {
                }, url, null)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> showLoading())
                        .map(prescriptionModelStdpResponse -> prescriptionModelStdpResponse.data);


        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new StdpObservable<PrescriptionModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Hands the subscription to the base class through addDisposable.
                addDisposable(d);
            }

            @Override
            public void onNext(PrescriptionModel prescription) {
                super.onNext(prescription);
                handleResponse(prescription);
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // Loading is dismissed on both error and completion, so a failed fetch leaves the
                // fields empty but the screen usable.
                dismissLoading();
            }

            @Override
            public void onComplete() {
                super.onComplete();
                dismissLoading();
            }
        });
    }

    //处理处方信息
    private void handleResponse(PrescriptionModel prescription) {
        // From here on, onClick and saveRecipe work on this instance, so a fetched model replaces
        // the one from the extras, including its id.
        this.model = prescription;
//处方名
        mAddPrescribeEditName.setText(model.getName());
        // The loop needs getDrugs to return a list. The text format matches onRecieveDrug, for
        // example "A10g\tB5g".
        List<DrugsModel> drugs = this.model.getDrugs();
        StringBuilder sb = new StringBuilder();
        for (DrugsModel m : drugs) {
            sb.append(m.getName()).append(m.getWeight()).append("g").append("\t");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        if (drugs.size() > 0) {
            mAddPrescribeTvDrugs.setVisibility(View.VISIBLE);
        }
        mAddPrescribeTvDrugs.setText(sb.toString());
        // The three count fields are turned into text by string concatenation, so the edit fields
        // show the model's numbers directly.
        mAddPrescribeEtDose.setText(this.model.getAll_dose() + "");
        mAddPrescribeEtDoseDay.setText(this.model.getDaily_dose() + "");
        mAddPrescribeEtFrequency.setText(this.model.getPer_dose_times() + "");
        mAddPrescribeEtRemark.setText(StringUtils.nullStr(this.model.getRemark()));
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Forces a new layout pass of the drug text every time the screen comes back to the front,
        // for example after returning from MedicinalActivity with a new list.
        mAddPrescribeTvDrugs.requestLayout();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_prescribe_add://去处方页面 添加用药
                //每次添加之前先把当前的用药传过去
                StdpEvent.DrugsEvent drugsEvent = new StdpEvent.DrugsEvent();
                // If model is null the event carries no drugs, so the picker starts from an empty
                // selection.
                if (this.model != null) {
                    drugsEvent.drugs = this.model.getDrugs();
                }
                // Posted sticky so EventBus keeps it for a subscriber that registers later, such
                // as the activity started on the next line.
                EventBus.getDefault().postSticky(drugsEvent);
                ActivityUtils.startActivity(MedicinalActivity.class);
                break;
            case R.id.add_prescribe_ll_fun: //服用方法
                String valueStr = mAddPrescribeLlFunValue.getText().toString();
                String[] items = getResources().getStringArray(R.array.method_taking_items);
                List<String> strings = Arrays.asList(items);
                // indexOf returns -1 when the current label is not one of the array items.
                int selected = strings.indexOf(valueStr);
                new MaterialDialog.Builder(this)
                        .title("服用方法")
                        .items(items)
                        .itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {
                            mAddPrescribeLlFunValue.setText(text.toString());
                            // Returning true accepts the tapped item and writes it into the label.
                            return true;
                        })
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.choose)
                        .show();
                break;
            case R.id.add_prescribe_save://保存处方
                String name = mAddPrescribeEditName.getText().toString().trim();
                String dose = mAddPrescribeEtDose.getText().toString().trim();
                String doseDay = mAddPrescribeEtDoseDay.getText().toString().trim();
                String frequency = mAddPrescribeEtFrequency.getText().toString().trim();
                String remark = mAddPrescribeEtRemark.getText().toString().trim();
                // Checks run in a fixed order and stop at the first failure. First come the four
                // required fields, then the three numeric ranges, then a non-empty drug list, so
                // only one toast is shown per tap.
                if (StringUtils.isEmpty(name)) {
                    ToastUtils.showShort(R.string.recipe_empty);
                    return;
                }
                if (StringUtils.isEmpty(dose)) {
                    ToastUtils.showShort(R.string.all_dose_empty);
                    return;
                }
                if (StringUtils.isEmpty(doseDay)) {
                    ToastUtils.showShort(R.string.daily_empty);
                    return;
                }
                if (StringUtils.isEmpty(frequency)) {
                    ToastUtils.showShort(R.string.per_dose_empty);
                    return;
                }

                if (!StringUtils.isNumberRange(dose, 0, 99999)) {
                    ToastUtils.showShort(R.string.all_dose_error);
                    return;
                }
                if (!StringUtils.isNumberRange(doseDay, 0, 99999)) {
                    ToastUtils.showShort(R.string.all_dose_error);
                    return;
                }
                if (!StringUtils.isNumberRange(frequency, 0, 99999)) {
                    ToastUtils.showShort(R.string.all_dose_error);
                    return;
                }
                if (model.getDrugs() == null || model.getDrugs().isEmpty()) {
                    ToastUtils.showShort(R.string.drugs_error);
                    return;
                }

                // Form parameters for the server. Drugs are sent as indexed keys, so the second
                // drug becomes "drugs[1][name]" and "drugs[1][weight]".
                HttpParams httpParams = new HttpParams();
                httpParams.put("name", name);
                httpParams.put("method", "水煎服");
                httpParams.put("all_dose", dose);
                httpParams.put("daily_dose", doseDay);
                httpParams.put("per_dose_times", frequency);
                httpParams.put("remark", remark);
                List<DrugsModel> drugs = this.model.getDrugs();
                for (int i = 0; i < drugs.size(); i++) {
                    DrugsModel drugsModel = drugs.get(i);
                    String nameKey = "drugs[" + (i) + "][name]";
                    String weightKey = "drugs[" + (i) + "][weight]";
                    httpParams.put(nameKey, drugsModel.getName());
                    httpParams.put(weightKey, drugsModel.getWeight());
                }
                // The model is updated before the branch below, so both the returned event and the
                // server save carry the edited values. parseInt relies on the range checks above
                // having accepted the text as a number.
                this.model.setName(name);
                this.model.setMethod("水煎服");
                this.model.setAll_dose(Integer.parseInt(dose));
                this.model.setDaily_dose(Integer.parseInt(doseDay));
                this.model.setPer_dose_times(Integer.parseInt(frequency));
                this.model.setRemark(remark);
                // SELECT2RECIPE, or RECORD2RECIPE without a positive record_id, never calls the
                // server: the edited model goes back by event (RECIPE2SELECT or RECIPE2RECORD) and
                // the screen closes.
                if (type == StdpEvent.SELECT2RECIPE || (type == StdpEvent.RECORD2RECIPE && record_id <= 0)) { // 不调用接口, 直接通过事件回传处方
                    // The event carries the whole edited model and the original position. The
                    // receiver gets the object itself, not a copy.
                    StdpEvent.PrescribeListEvent event = new StdpEvent.PrescribeListEvent();
                    if (type == StdpEvent.SELECT2RECIPE) {
                        event.type = StdpEvent.RECIPE2SELECT;
                    } else {
                        event.type = StdpEvent.RECIPE2RECORD;
                    }
                    event.position = position;
                    event.prescribes = this.model;
                    EventBus.getDefault().post(event);
                    ActivityUtils.finishActivity(mAct);
                    return;
                }
                // Every other case reaches the server. This includes types other than
                // SELECT2RECIPE and RECORD2RECIPE, and RECORD2RECIPE with a positive record_id.
                saveRecipe(httpParams);
                break;
        }
    }

    //调用后台接口保存处方
    private void saveRecipe(HttpParams httpParams) {
        Observable<StdpResponse<PrescriptionModel>> response;

        // A model with a positive id is updated with PUT, and RECORD2RECIPE with a record targets
        // the record endpoint instead of the template. Otherwise a new template is created with POST.
        if (model.getId() > 0) {
            // For id 7, "{id}" becomes "7" in the template update URL. The RECORD2RECIPE branch
            // below then replaces this URL with the record URL, which needs both the id and
            // record_id.
            String url = Api.PUT_PRESCRIPTIONS_ID.replace("{id}", model.getId() + "");

            //修改处方
            if (type == StdpEvent.RECORD2RECIPE) {
                //把处方更新到处方记录
                url = Api.PUT_RECORD_RECIPE
                        .replace("{id}", model.getId() + "")
                        .replace("{record_id}", record_id + "");
            }
            response = ServerApi.putData(new TypeToken<StdpResponse<PrescriptionModel>>() {
            }, url, httpParams);
        } else {
            // A model with id 0 or less is sent as a new template, whatever the mode.
            response =
                    ServerApi.postData(new TypeToken<StdpResponse<PrescriptionModel>>() {
                    }, Api.POST_PRESCRIPTIONS, httpParams);
        }
        Observable<PrescriptionModel> observable = response
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map(stdpResponse -> {
                    // When the server returns no data, the local model is emitted instead. This
                    // keeps map from returning null, which RxJava 2 would turn into an error, so
                    // onNext still runs and the screen closes.
                    if (stdpResponse.data == null) {
                        return model;
                    }
                    return stdpResponse.data;
                });


        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new StdpObservable<PrescriptionModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                addDisposable(d);
            }

            @Override
            public void onNext(PrescriptionModel prescription) {
                super.onNext(prescription);
                if (prescription != null) {
                    // Copies the server's id into the local model so the posted model identifies
                    // the saved template. With the fallback above, prescription is model itself
                    // and the id does not change.
                    model.setId(prescription.getId());
                    ToastUtils.showShort(R.string.upload_success);
                    StdpEvent.PrescribeListEvent event = new StdpEvent.PrescribeListEvent();
                    // Only RECORD2RECIPE sets the event type here (RECIPE2RECORD). Other types post
                    // the event with its default type.
                    if (type == StdpEvent.RECORD2RECIPE) {
                        event.type = StdpEvent.RECIPE2RECORD;
                    }
                    event.position = position;
                    event.prescribes = model;
                    // The screen closes only on success. On error it stays open with the input
                    // intact, and only the loading state is cleared.
                    EventBus.getDefault().post(event);
                    ActivityUtils.finishActivity(mAct);
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // Loading is cleared here or in onComplete, not in onNext, so finishing the
                // activity in onNext does not skip it.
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
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        // Default title for creating a prescription. onAfterView replaces it whenever extras were
        // passed.
        return "添加处方";
    }


    @Override
    protected void onDestroy() {
        // Only delegates to the base class, which is left to handle any cleanup.
        super.onDestroy();
    }
}
