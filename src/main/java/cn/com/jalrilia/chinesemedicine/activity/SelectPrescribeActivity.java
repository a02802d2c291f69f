/*
 * Lists prescriptions from the server, fifteen per page with pull-to-refresh and load-more, and
 * lets the doctor tick some and confirm them. getData fetches a page, updates whether more pages
 * exist and passes the list to handleResponse. handleResponse merges it into mDatas, which the
 * adapter shows below a fixed header. Tapping a row opens AddPrescribeActivity, and an edited
 * prescription that comes back as a RECIPE2SELECT event replaces its row. Confirm either saves the
 * ticked prescriptions to record_id and then broadcasts them with their new ids, or, with no
 * record id, broadcasts them at once; the screen closes when that is done.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.PrescribeSelectAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.Meta;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.LogUtils;

import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPrescribeActivity extends StdpActvity {

    private RecyclerView mSelectPrescribeRvList;
    private PrescribeSelectAdapter selectAdapter;
    /**
     * Backing list handed to the adapter. It is changed in place and followed by a matching notify
     * call, and adapter positions run one higher than list indices because of the header.
     */
    private ArrayList<PrescriptionModel> mDatas;
    private ArrayList<PrescriptionModel> prescriptionModels;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * Page to request next: 1 on first load and on refresh, raised by load-more and lowered again
     * if that page fails.
     */
    int pageIndex = 1;
    /**
     * Record to attach the confirmed prescriptions to. It is 0 when the intent has no record_id
     * extra, and then confirm skips the upload.
     */
    private int record_id;

    @Override
    protected String setTitle() {
        return "处方库";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_prescribe;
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
        mDatas = new ArrayList<>();
        selectAdapter = new PrescribeSelectAdapter(mDatas);
        // Inflated without a parent and scaled with AutoUtils before it becomes the header, which
        // takes adapter position 0.
        View view = LayoutInflater.from(mAct).inflate(R.layout.layout_select_prescibe_head, null, false);
        AutoUtils.auto(view);
        selectAdapter.setHeaderView(view);
        mSelectPrescribeRvList.setLayoutManager(new LinearLayoutManager(this));
        selectAdapter.bindToRecyclerView(mSelectPrescribeRvList);
        selectAdapter.setEmptyView(R.layout.layout_empty_prescribe);
        mSelectPrescribeRvList.setAdapter(selectAdapter);
        record_id = getIntent().getIntExtra("record_id", 0);
        if (getIntent().getExtras() != null)
            prescriptionModels = (ArrayList<PrescriptionModel>) getIntent().getExtras().getSerializable("recipes");
        // Opens the editor with type SELECT2RECIPE and the row's model; changes come back through
        // onRecive, not as an activity result.
        selectAdapter.setOnItemClickListener((adapter, itemView, position) -> {
            PrescriptionModel prescriptionModel = mDatas.get(position);
            Bundle bundle = new Bundle();
            bundle.putInt("type", StdpEvent.SELECT2RECIPE);
            bundle.putSerializable("model", prescriptionModel);
            ActivityUtils.startActivity(bundle, AddPrescribeActivity.class);
        });
        // Load-more starts disabled; getData switches it on only when the server reports further
        // pages.
        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadmore(false);
        mRefreshLayout.setOnRefreshLoadmoreListener(new OnRefreshLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Asks for the next page; handleResponse appends it because pageIndex is no longer
                // 1.
                pageIndex++;
                getData();
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Refresh restarts at page 1, so handleResponse replaces the list instead of
                // appending to it.
                pageIndex = 1;
                getData();
            }
        });

        getData();
    }

    private void getData() {
        // Page size and number are appended to the constant with &, so page 3 requests
        // ...&per_page=15&page=3.
        String url = Api.GET_PRESCRIPTIONS_DRUGS + "&per_page=15&page=" + pageIndex;
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<PrescriptionModel>>>() {}, url, null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .map(stdpResponse -> {
                    if (stdpResponse.meta != null) {
                        Meta.PaginationBean pagination = stdpResponse.meta.getPagination();
                        if (pagination.getCurrent_page() < pagination.getTotal_pages()) {
                            mRefreshLayout.setEnableLoadmore(true);
                        } else {
                            mRefreshLayout.setEnableLoadmore(false);
                        }
                    }
                    return stdpResponse.data;
                })
                .subscribe(new StdpObservable<ArrayList<PrescriptionModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<PrescriptionModel> prescriptionModels) {
                        super.onNext(prescriptionModels);
                        handleResponse(prescriptionModels);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Loading and both refresh indicators end on error as well as on
                        // completion. Stepping pageIndex back makes the next load-more ask for the
                        // failed page again, and page 1 is never stepped below.
                        dismissLoading();
                        mRefreshLayout.finishLoadmore();
                        mRefreshLayout.finishRefresh();
                        if (pageIndex > 1)
                            pageIndex--;
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        mRefreshLayout.finishLoadmore();
                        mRefreshLayout.finishRefresh();
                    }
                });
    }

    private void handleResponse(ArrayList<PrescriptionModel> prescriptionModels) {
        // A non-empty page 1 replaces the list, and later pages append to it. With 15 rows shown
        // and 15 new ones, notifyItemRangeInserted(16, 15) is used because the header sits at
        // position 0. Starting from an empty list gives a full refresh.
        if (prescriptionModels != null && prescriptionModels.size() > 0) {
            if (pageIndex == 1)
                mDatas.clear();
            int size = mDatas.size();
            mDatas.addAll(prescriptionModels);
            // 头部视图占用第一个位置
            if (size == 0)
                selectAdapter.notifyDataSetChanged();
            else
                selectAdapter.notifyItemRangeInserted(size + 1, prescriptionModels.size());
        } else if (pageIndex == 1) {
            mDatas.clear();
            selectAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Matching uses indexOf, so it relies on PrescriptionModel's equals, and the +1 skips the
     * header row. Events of other types and models not in the list are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecive(StdpEvent.PrescribeListEvent event) {
        if (event.type == StdpEvent.RECIPE2SELECT) {
            int index = mDatas.indexOf(event.prescribes);
            if (index >= 0) {
                mDatas.set(index, event.prescribes);
                selectAdapter.notifyItemChanged(index + 1);
            }
        }
    }

    @Override
    protected void initView() {
        mSelectPrescribeRvList = (RecyclerView) findViewById(R.id.select_prescribe_rv_list);
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);

        // The base class's right view is reused as a confirm (确定) text button in the positive
        // colour.
        mRightIv.setText("确定");
        mRightIv.setTextColor(getResources().getColor(R.color.positive_color));
        mRightIv.setOnClickListener(v -> {
            // Collects every model whose isSelect is true, in list order; with none selected the
            // screen simply closes.
            List<PrescriptionModel> prescriptionModels = selectAdapter.getData();
            ArrayList<PrescriptionModel> recipes = new ArrayList<>();
            for (PrescriptionModel model : prescriptionModels) {
                if (model.isSelect())
                    recipes.add(model);
            }
            if (recipes.size() > 0) {
                if (record_id > 0) {
                    // Form keys nest by index. For example, the weight of the second recipe's
                    // third drug is sent under recipes[1][drugs][2][weight].
                    HttpParams params = new HttpParams();
                    for (int i = 0; i < recipes.size(); i++) {
                        PrescriptionModel prescription = recipes.get(i);
                        params.put("recipes[" + i + "][name]", prescription.getName());
                        params.put("recipes[" + i + "][method]", prescription.getMethod());
                        params.put("recipes[" + i + "][all_dose]", prescription.getAll_dose());
                        params.put("recipes[" + i + "][daily_dose]", prescription.getDaily_dose());
                        params.put("recipes[" + i + "][per_dose_times]", prescription.getPer_dose_times());
                        List<DrugsModel> drugs = prescription.getDrugs();
                        for (int j = 0; j < drugs.size(); j++) {
                            DrugsModel drug = drugs.get(j);
                            params.put("recipes[" + i + "][drugs][" + j + "][name]", drug.getName());
                            params.put("recipes[" + i + "][drugs][" + j + "][weight]", drug.getWeight());
                        }
                    }
                    String url = Api.POST_RECIPE;
                    // The {record_id} placeholder in the endpoint is replaced by the numeric id,
                    // so record 12 posts to the path with 12 in its place.
                    url = url.replace("{record_id}", record_id + "");
                    ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, List<Integer>>>>() {},
                            url, params)
                            .map(response -> response.data)
                            .doOnSubscribe(disposable -> showLoading())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new StdpObservable<HashMap<String, List<Integer>>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    addDisposable(d);
                                    LogUtils.d("onSubscribe");
                                }

                                @Override
                                public void onNext(HashMap<String, List<Integer>> result) {
                                    super.onNext(result);
                                    LogUtils.d("onNext");
                                    // The response's "id" list is applied to recipes by position,
                                    // so the i-th id goes to the i-th selected prescription before
                                    // the SELECT2RECORD event carries the list out.
                                    if (result != null) {
                                        List<Integer> ids = result.get("id");
                                        for (int i = 0; i < ids.size(); i++) {
                                            recipes.get(i).setId(ids.get(i));
                                        }
                                        StdpEvent.PrescribeListEvent event = new StdpEvent.PrescribeListEvent();
                                        event.prescriptionModels = recipes;
                                        event.type = StdpEvent.SELECT2RECORD;
                                        EventBus.getDefault().post(event);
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
                                    // The screen closes only on completion; after an error the
                                    // loading view is dismissed and the screen stays open for
                                    // another try.
                                    dismissLoading();
                                    LogUtils.d("onComplete");
                                    ActivityUtils.finishActivity(mAct);
                                }
                            });
                } else {
                    // Without a record id the selection is broadcast unsaved and the screen closes
                    // at once.
                    StdpEvent.PrescribeListEvent event = new StdpEvent.PrescribeListEvent();
                    event.prescriptionModels = recipes;
                    event.type = StdpEvent.SELECT2RECORD;
                    EventBus.getDefault().post(event);
                    ActivityUtils.finishActivity(mAct);
                }
            } else {
                ActivityUtils.finishActivity(mAct);
            }


        });
    }
}
