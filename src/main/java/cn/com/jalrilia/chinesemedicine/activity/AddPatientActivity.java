/*
 * Screen for creating a new patient or editing an existing one. On start, a sticky PatientEvent
 * with a positive id switches it to edit mode: the patient is fetched with its records and
 * handleResponse fills the form. Tags are chosen in IllnessTagActivity. The current list goes out
 * as a sticky TagModelEvent of type 1, and the choice comes back through onEventMain as type 0.
 * Saving validates the name and phone, then sends PUT when patient_id is positive and POST
 * otherwise. On success it posts "patient_add", finishes the screen and may open
 * AddRecordActivity.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.PatientTagAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;
import cn.com.jalrilia.chinesemedicine.widget.ClearEditText;
import cn.com.jalrilia.chinesemedicine.widget.FlowLayoutManager;
import cn.com.jalrilia.chinesemedicine.widget.MenuLayout;
import cn.com.jalrilia.chinesemedicine.widget.SexRadioButton;
import cn.com.jalrilia.chinesemedicine.widget.SpaceItemDecoration;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.RegexUtils;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddPatientActivity extends StdpActvity implements View.OnClickListener {
    private ClearEditText mAddPatientEtName;
    private ClearEditText mAddPatientEtPhone;
    private MenuLayout mAddPatientMlDep;
    private MenuLayout mAddPatientMlTag;
    private RecyclerView mAddPatientRvTag;
    private Button mAddPatientBtnSave;
    private Button mAddPatientBtnSaveNext;
    private SexRadioButton mAddPatientRbMan;
    private SexRadioButton mAddPatientRbWoman;
    /**
     * Backs the tag adapter, is handed by reference to the tag picker, and its ids are sent on
     * save. The adapter was built on this instance, so updates must change it in place rather than
     * assign a new list.
     */
    private ArrayList<TagModel> tags;
    private PatientTagAdapter tagAdapter;
    /**
     * Department names read in initView. A department's server code is its index plus one, so
     * index 0 is sent as 1.
     */
    private String[] depsArr;
    /**
     * Set from the sticky event on entry, and again from the server reply after a save, so
     * save-and-next after a create passes the new id on.
     */
    private int patient_id = 0;//大于0是修改
    /**
     * Id of the loaded patient's first record. It stays 0 for a new patient or one without
     * records, and is passed as record_id to AddRecordActivity.
     */
    private int recordId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_patient;
    }

    @Override
    protected void onAfterView() {
        // Needs mAddPatientRvTag already found by initView, otherwise setAdapter would be called
        // on null.
        tags = new ArrayList<>();
        tagAdapter = new PatientTagAdapter(tags);
        mAddPatientRvTag.setAdapter(tagAdapter);
        mAddPatientRvTag.setLayoutManager(new FlowLayoutManager());
        mAddPatientRvTag.setHasFixedSize(true);
        mAddPatientRvTag.addItemDecoration(new SpaceItemDecoration(20));
        mAddPatientMlTag.setValueColor(Color.parseColor("#999999"));
        mAddPatientMlDep.setValueColor(Color.parseColor("#999999"));
        // The event is removed as soon as it is read, so a later visit to this screen starts blank
        // instead of reloading the same patient.
        StdpEvent.PatientEvent event = EventBus.getDefault().getStickyEvent(StdpEvent.PatientEvent.class);
        if(event!=null&&event.patient_id>0){
            EventBus.getDefault().removeStickyEvent(StdpEvent.PatientEvent.class);
            patient_id = event.patient_id;
            getPatientInfo();
        }
    }

    private void getPatientInfo() {
        // Fills the {id} placeholder and asks for records to be embedded, which handleResponse
        // needs for recordId. For example, id 12 gives the GET_PATIENT path with 12 followed by
        // ?include=records.
        String url = Api.GET_PATIENT.replace("{id}",""+ patient_id)+"?include=records";
        // The response envelope is unwrapped to its data before results move to the main thread.
        // Loading shows on subscribe and is dismissed on either error or completion, and the
        // subscription is registered through addDisposable.
        ServerApi.getData(new TypeToken<StdpResponse<PatientModel>>() {
        }, url, null).doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<PatientModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(PatientModel value) {
                        super.onNext(value);
                        handleResponse(value);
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
     * Handles only type 0, the picker's result; type 1 is what this screen posts itself in onClick
     * to send the current tags out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(StdpEvent.TagModelEvent event) {
        if (event != null) {
            if (event.type == 0) {//选择好了标签回调,切换视图
                if (event.tagModels != null) {
                    // Refilled in place because the adapter holds this list. Empty list: hide the
                    // RecyclerView and show "请选择". Non-empty while hidden: show it and switch to
                    // "编辑". Non-empty and already visible: only refresh.
                    tags.clear();
                    tags.addAll(event.tagModels);
                    if (tags.isEmpty()) {
                        mAddPatientRvTag.setVisibility(View.GONE);
                        mAddPatientMlTag.setValue("请选择");
                        mAddPatientMlTag.setValueColor(Color.parseColor("#999999"));
                    } else if (!tags.isEmpty() && mAddPatientRvTag.getVisibility() != View.VISIBLE) {
                        mAddPatientRvTag.setVisibility(View.VISIBLE);
                        mAddPatientMlTag.setValue("编辑");
                        mAddPatientMlTag.setValueColor(Color.parseColor("#999999"));
                    }
                    tagAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void initView() {
        mAddPatientEtName = findViewById(R.id.add_patient_et_name);
        mAddPatientEtPhone = findViewById(R.id.add_patient_et_phone);
        mAddPatientMlDep = findViewById(R.id.add_patient_ml_dep);
        mAddPatientMlTag = findViewById(R.id.add_patient_ml_tag);
        mAddPatientRvTag = findViewById(R.id.add_patient_rv_tag);
        mAddPatientBtnSave = findViewById(R.id.add_patient_btn_save);
        mAddPatientBtnSaveNext = findViewById(R.id.add_patient_btn_saveNext);
        mAddPatientRbMan = findViewById(R.id.add_patient_rb_man);
        mAddPatientRbWoman = findViewById(R.id.add_patient_rb_woman);
        mAddPatientMlDep.setOnClickListener(this);
        mAddPatientMlTag.setOnClickListener(this);
        mAddPatientBtnSave.setOnClickListener(this);
        mAddPatientBtnSaveNext.setOnClickListener(this);
        // Both saveData and the department dialog depend on this array being loaded here.
        depsArr = getResources().getStringArray(R.array.dep_items);
        // Man is the default sex; saveData sends 1 when it is checked and 0 otherwise.
        mAddPatientRbMan.setChecked(true);
    }

    /**
     * Validates the form, builds form params and submits them. The next flag also opens the record
     * screen after a successful save.
     */
    private void saveData(boolean next) {
        String dep = mAddPatientMlDep.getValue();
        // -1 when the menu shows a value not in depsArr, such as when nothing was chosen; the
        // department field is then left out.
        int position = Arrays.asList(depsArr).indexOf(dep);
        String phone = mAddPatientEtPhone.getText().toString();
        String name = mAddPatientEtName.getText().toString();
        int sex = mAddPatientRbMan.isChecked() ? 1 : 0;
        // Empty checks use the trimmed text, but the regex below tests the raw name, so
        // surrounding spaces pass here and fail there.
        if (StringUtils.isEmpty(name.trim())) {
            ToastUtils.showShort(R.string.name_empty);
            return;
        }
        if (StringUtils.isEmpty(phone.trim())) {
            ToastUtils.showShort(R.string.phone_empty);
            return;
        }
        // Accepts one or more ASCII letters or CJK unified ideographs. "张三" and "Tom" pass, while
        // "Tom 1" fails on the space and the digit.
        if (!RegexUtils.isMatch("^[A-Za-z\\u4e00-\\u9fa5]+$", name)) {
            ToastUtils.showShort(R.string.name_error);
            return;
        }
        if (!RegexUtils.isMobileSimple(phone)) {
            ToastUtils.showShort(R.string.phone_error);
            return;
        }
        HttpParams params = new HttpParams();
        params.put("name", name);
        params.put("phone", phone);
        params.put("sex", sex);
        // Turns the 0-based index into the 1-based code. Choosing the third entry (index 2) sends
        // department=3, which handleResponse maps back to depsArr[2].
        if (position >= 0) {
            position = position + 1;
            params.put("department", position);
        }
        if (tags != null && tags.size() > 0) {
            for (int i = 0; i < tags.size(); i++) {
                // Indexed keys tags[0], tags[1] and so on send the ids as array-style form fields;
                // with no tags, no tag keys are sent.
                params.put("tags[" + i + "]", tags.get(i).getId());
            }
        }
        Observable<StdpResponse<PatientModel>> observable;
        // A positive patient_id, whether from the sticky event or an earlier save, selects the
        // update path.
        if (patient_id > 0) {
            String url = Api.PUT_PATIENT.replace("{id}", ""+patient_id);
            observable = ServerApi.putData(new TypeToken<StdpResponse<PatientModel>>() {
            }, url, params);
        } else {
            observable = ServerApi.postData(new TypeToken<StdpResponse<PatientModel>>() {
            }, Api.CREATE_PATIENT, params);
        }
        observable.subscribeOn(Schedulers.io()).doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<PatientModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(PatientModel value) {
                        super.onNext(value);
                        // Posted on every successful response, even when data is null, for any
                        // subscriber listening for this string.
                        EventBus.getDefault().post("patient_add");
                        // The screen finishes only when the reply carried a patient. Its id then
                        // replaces patient_id, so a fresh create passes the new id to the record
                        // screen.
                        if(value!=null){
                            patient_id = value.getId();
                            ActivityUtils.finishActivity(mAct);
                        }
                        // Save-and-next passes recordId, which is 0 unless a loaded patient had
                        // records, together with the current patient_id.
                        if (next) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("record_id",recordId);
                            bundle.putInt("patient_id", patient_id);
                            ActivityUtils.startActivity(bundle, AddRecordActivity.class);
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
    protected void onBeforeView() {

    }

    @Override
    protected String setTitle() {
        return "添加患者";
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    /**
     * Fills the form from a loaded patient and retitles the screen for editing; it also stores the
     * id used to choose PUT on save.
     */
    private void handleResponse(PatientModel patientModel) {
        patient_id = patientModel.getId();
        mTitleTv.setText("修改患者");
        mAddPatientEtName.setText(patientModel.getName());
        mAddPatientEtPhone.setText(patientModel.getPhone());
        int sex = patientModel.getSex();
        // department is 1-based; it is only sent when one was chosen
        int department = patientModel.getDepartment();
        // Codes outside 1..depsArr.length leave the department menu unchanged rather than index
        // past the array.
        if (department >= 1 && department <= depsArr.length) {
            String dep = depsArr[department-1];
            mAddPatientMlDep.setValue(dep);
        }
        mAddPatientRbMan.setChecked(sex==1);
        mAddPatientRbWoman.setChecked(sex==0);
        int oldsize = tags.size();
        // Appends and notifies only the new range starting at the old size. For example, an empty
        // list plus 3 tags notifies 3 insertions at position 0.
        tags.addAll(patientModel.getTags());
        tagAdapter.notifyItemRangeInserted(oldsize,tags.size() - oldsize);
        if (tags.isEmpty()) {
            mAddPatientRvTag.setVisibility(View.GONE);
            mAddPatientMlTag.setValue("请选择");
            mAddPatientMlTag.setValueColor(Color.parseColor("#999999"));
        } else if (!tags.isEmpty() && mAddPatientRvTag.getVisibility() != View.VISIBLE) {
            mAddPatientRvTag.setVisibility(View.VISIBLE);
            mAddPatientMlTag.setValue("编辑");
            mAddPatientMlTag.setValueColor(Color.parseColor("#999999"));
        }
        // Only the first record's id is kept.
        if(patientModel.getRecords()!=null&&!patientModel.getRecords().isEmpty()){
            recordId =  patientModel.getRecords().get(0).getId();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_patient_btn_save:
                saveData(false);//保存
                break;
            case R.id.add_patient_btn_saveNext:
                saveData(true);//保存并下一步
                break;
            case R.id.add_patient_ml_dep://科室
                String dep = mAddPatientMlDep.getValue();
                int position = Arrays.asList(depsArr).indexOf(dep);
                // Preselects the current department by its index, which is -1 when the value is
                // not in the list. Choosing an item only updates the displayed name; saveData maps
                // it back to a code.
                new MaterialDialog.Builder(this)
                        .title("科室").items(depsArr).itemsCallbackSingleChoice(position, (dialog, itemView, which, text) -> {
                            mAddPatientMlDep.setValue(text.toString());
                            return true;
                        }).negativeText(R.string.cancel).positiveText(R.string.choose).show();
                break;
            case R.id.add_patient_ml_tag://标签
                // Sends the live list as a sticky event before starting the picker, so it is still
                // there for the picker once it has started. The result returns through onEventMain
                // as type 0.
                StdpEvent.TagModelEvent tagModelEvent = new StdpEvent.TagModelEvent();
                tagModelEvent.tagModels = tags;
                tagModelEvent.type = 1;
                EventBus.getDefault().postSticky(tagModelEvent);
                ActivityUtils.startActivity(IllnessTagActivity.class);
                break;
        }
    }
}
