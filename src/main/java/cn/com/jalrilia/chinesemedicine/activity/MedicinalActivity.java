package cn.com.jalrilia.chinesemedicine.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.MedicalSavedTagAdapter;
import cn.com.jalrilia.chinesemedicine.adapter.MedicalTagAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.RecordConstant;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.StdpSection;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;
import cn.com.jalrilia.chinesemedicine.widget.InputDialog;
import cn.com.jalrilia.chinesemedicine.widget.SpaceItemDecoration;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择药材: the drug library grouped by effect, with search, a drug of one's own, and the chosen
 * drugs with their weights. Twin of IllnessTagActivity.
 */
public class MedicinalActivity extends StdpActvity implements View.OnClickListener {

    private EditText mMedicinalEtSearch;
    private TextView mMedicinalTvCustom;
    private RecyclerView mMedicinalRvList;
    private View mHeader;
    private TextView mMedicinalHint;
    private LinearLayout mMedicinalLlSaved;
    private RecyclerView mMedicinalRvSavedList;
    private ArrayList<StdpSection<DrugsModel>> drugs = new ArrayList<>();
    private ArrayList<StdpSection<DrugsModel>> savedDrugs = new ArrayList<>();
    private MedicalTagAdapter<DrugsModel> adapter = null;
    private MedicalSavedTagAdapter<DrugsModel> savedAdapter = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_medicinal;
    }

    @Override
    protected String setTitle() {
        return "选择药材";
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
        mLeftIv.setOnClickListener(view -> {
            if (!savedDrugs.isEmpty()) {
                new MaterialDialog.Builder(mAct)
                        .content("是否放弃保存用药")
                        .positiveText("确定")
                        .onPositive(((dialog, which) -> onBackPressedSupport()))
                        .negativeText("取消")
                        .show();
            } else {
                onBackPressedSupport();
            }
        });
        adapter = new MedicalTagAdapter<>(drugs);
        savedAdapter = new MedicalSavedTagAdapter<>(savedDrugs);
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            StdpSection<DrugsModel> section = drugs.get(position);
            if (section.isHeader) {
                return;
            }
            if (section.t.isSelect()) {
                ToastUtils.showShort("已添加过相同");
                return;
            }
            new InputDialog(mAct)
                    .setTitle(section.t.getName())
                    .setEditHint("重量")
                    .setUnit("g")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setRegexValue(RecordConstant.REGEX_MEDICAL_VALUE)
                    .setCallBack(value -> {
                        section.t.setWeight(Integer.parseInt(value));
                        addSaved(section);
                    })
                    .show();
        });
        savedAdapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> {
            if (view.getId() == R.id.del_tag) {
                StdpSection<DrugsModel> remove = savedDrugs.remove(position);
                remove.t.setSelect(false);
                int index = drugs.indexOf(remove);
                if (index >= 0) {
                    drugs.get(index).t.setSelect(false);
                    adapter.notifyItemChanged(index + 1);
                }
                savedAdapter.notifyItemRemoved(position);
                if (savedDrugs.isEmpty()) {
                    mMedicinalLlSaved.setVisibility(View.GONE);
                    mMedicinalHint.setText("选择药材");
                }
            }
        });
        mMedicinalRvSavedList.setLayoutManager(new GridLayoutManager(this, 3));
        mMedicinalRvSavedList.setAdapter(savedAdapter);
        adapter.addHeaderView(mHeader);
        mMedicinalRvList.setLayoutManager(new GridLayoutManager(this, 3));
        // Position 0 is the search header; section headers span the row.
        SpaceItemDecoration decoration = new SpaceItemDecoration(10);
        decoration.setHasHeader(true);
        mMedicinalRvList.addItemDecoration(decoration);
        mMedicinalRvList.setAdapter(adapter);
        if (!savedDrugs.isEmpty()) {
            mMedicinalLlSaved.setVisibility(View.VISIBLE);
            mMedicinalHint.setText("已选择的药材");
        }
        mMedicinalEtSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String keyword = textView.getText().toString();
                int count = drugs.size();
                drugs.clear();
                adapter.notifyItemRangeRemoved(1, count);
                getDrugs(keyword);
            }
            return false;
        });
        getDrugs("");
    }

    /**
     * Marks the drug chosen and shows it among the chosen ones.
     */
    private void addSaved(StdpSection<DrugsModel> section) {
        section.t.setSelect(true);
        int index = drugs.indexOf(section);
        if (index >= 0) {
            adapter.notifyItemChanged(index + 1);
        }
        savedDrugs.add(section);
        savedAdapter.notifyItemInserted(savedDrugs.size() - 1);
        if (mMedicinalLlSaved.getVisibility() != View.VISIBLE) {
            mMedicinalLlSaved.setVisibility(View.VISIBLE);
            mMedicinalHint.setText("已选择的药材");
        }
    }

    /**
     * A drug of one's own: the dialog answers "name|weight".
     */
    private void addCustom() {
        new InputDialog(mAct)
                .setTitle("自定义药材")
                .setNameHint("药材名称")
                .setRegexName(RecordConstant.REGEX_MEDICAL_NAME)
                .setEditHint("重量")
                .setUnit("g")
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .setRegexValue(RecordConstant.REGEX_MEDICAL_VALUE)
                .setCallBack(value -> {
                    String[] nameWeight = value.split("\\|");
                    StdpSection<DrugsModel> section = new StdpSection<>(new DrugsModel(nameWeight[0], Integer.parseInt(nameWeight[1])));
                    if (savedDrugs.contains(section)) {
                        ToastUtils.showShort("已添加过相同");
                        return;
                    }
                    // A name from the library takes that drug's row.
                    int index = drugs.indexOf(section);
                    if (index >= 0) {
                        drugs.get(index).t.setWeight(section.t.getWeight());
                        section = drugs.get(index);
                    }
                    addSaved(section);
                })
                .show();
    }

    private void getDrugs(String name) {
        Observable<ArrayList<TagModel>> effects = ServerApi.getData(new TypeToken<StdpResponse<ArrayList<TagModel>>>() {
        }, Api.GET_DRUGS_EFFECTS, null).map(response -> response.data);
        Observable<ArrayList<DrugsModel>> drugList = ServerApi.getData(new TypeToken<StdpResponse<ArrayList<DrugsModel>>>() {
        }, Api.GET_DRUGS + "?per_page=1000&name=" + Uri.encode(name), null).map(response -> response.data);
        Observable.zip(effects, drugList, this::group)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<StdpSection<DrugsModel>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<StdpSection<DrugsModel>> sections) {
                        super.onNext(sections);
                        handleResponse(sections);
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
     * One section per effect with its drugs; drugs of no listed effect come last under "其他".
     */
    private ArrayList<StdpSection<DrugsModel>> group(ArrayList<TagModel> effects, ArrayList<DrugsModel> drugModels) {
        ArrayList<StdpSection<DrugsModel>> list = new ArrayList<>();
        ArrayList<DrugsModel> rest = new ArrayList<>(drugModels);
        for (TagModel effect : effects) {
            ArrayList<StdpSection<DrugsModel>> items = new ArrayList<>();
            for (DrugsModel model : drugModels) {
                if (model.getEffect_id() == effect.getId()) {
                    items.add(new StdpSection<>(model));
                    rest.remove(model);
                }
            }
            if (!items.isEmpty()) {
                list.add(new StdpSection<>(true, effect.getName()));
                list.addAll(items);
            }
        }
        if (!rest.isEmpty()) {
            list.add(new StdpSection<>(true, "其他"));
            for (DrugsModel model : rest) {
                list.add(new StdpSection<>(model));
            }
        }
        return list;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMain(StdpEvent.DrugsEvent event) {
        if (event != null && event.drugs != null) {
            for (DrugsModel model : event.drugs) {
                savedDrugs.add(new StdpSection<>(model));
            }
        }
        EventBus.getDefault().removeStickyEvent(StdpEvent.DrugsEvent.class);
    }

    private void handleResponse(ArrayList<StdpSection<DrugsModel>> list) {
        if (list != null && !list.isEmpty()) {
            // A chosen drug takes its row in the library, keeping its weight.
            for (StdpSection<DrugsModel> model : savedDrugs) {
                int index = list.indexOf(model);
                if (index >= 0) {
                    model.t.setSelect(true);
                    list.set(index, model);
                }
            }
            int itemCount = drugs.size();
            drugs.addAll(list);
            adapter.notifyItemRangeInserted(itemCount + 1, list.size());
        } else {
            ToastUtils.showShort("未查询到数据");
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected void initView() {
        //头布局
        mHeader = LayoutInflater.from(this).inflate(R.layout.layout_medicinal_header, null, false);
        mMedicinalEtSearch = mHeader.findViewById(R.id.medicinal_et_search);
        mMedicinalTvCustom = mHeader.findViewById(R.id.medicinal_tv_custom);
        mMedicinalHint = mHeader.findViewById(R.id.medicinal_hint);
        mMedicinalLlSaved = mHeader.findViewById(R.id.medicinal_ll_saved);
        mMedicinalRvSavedList = mHeader.findViewById(R.id.medicinal_rv_saved_list);
        mMedicinalRvList = findViewById(R.id.medicinal_rv_list);
        mMedicinalTvCustom.setOnClickListener(this);
        mRightIv.setText("确定");
        mRightIv.setTextColor(getResources().getColor(R.color.positive_color));
        mRightIv.setOnClickListener(this);
    }

    protected void save() {
        StdpEvent.DrugsEvent event = new StdpEvent.DrugsEvent();
        ArrayList<DrugsModel> list = new ArrayList<>();
        for (StdpSection<DrugsModel> section : savedDrugs) {
            list.add(section.t);
        }
        event.drugs = list;
        // This screen subscribes to DrugsEvent too, and must not take its own answer.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(event);
        ActivityUtils.finishActivity(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_right_iv:
                save();
                break;
            case R.id.medicinal_tv_custom:
                addCustom();
                break;
            default:
                break;
        }
    }
}
