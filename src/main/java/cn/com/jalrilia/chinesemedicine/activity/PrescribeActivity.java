/*
 * Lists prescriptions page by page, 15 per request, under a header that holds an add button and a
 * hint view. It supports pull to refresh, load more, tap to open a row in AddPrescribeActivity,
 * and long press to delete a row on the server. onBeforeView creates mDatas and the
 * PrescribeAdapter over it, initView finds the views, and onAfterView wires the listeners and
 * issues the first getData. pageIndex is shared state: refresh and list events reset it to 1, load
 * more raises it, and a failed later page lowers it again. Because the header sits at adapter
 * position 0, position-based adapter notifications add one to the list index.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.PrescribeAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 处方管理
 */

public class PrescribeActivity extends StdpActvity implements View.OnClickListener {


    private RecyclerView mPrescribeRvList;
    private SmartRefreshLayout mPrescribeRefreshLayout;
    /**
     * Rows the adapter displays. In this file it is created once in onBeforeView and afterwards
     * only cleared, appended to or shrunk in place.
     */
    private List<PrescriptionModel> mDatas;
    private PrescribeAdapter adapter;
    private View headView;
    private TextView mPrescribeTvAdd;
    /**
     * Page number for the next request. It is 1-based and reset to 1 for a refresh or a list
     * event.
     */
    private int pageIndex = 1;
    /**
     * Hint inside the header. It is made visible at the end of handleResponse whenever rows exist,
     * and hidden when a delete, an empty first page or a failure leaves the list empty.
     */
    private View mPrescribeTvHint;

    /**
     * Requires the adapter from onBeforeView and headView from initView.
     */
    @Override
    protected void onAfterView() {
        adapter.addHeaderView(headView);
        mPrescribeTvAdd.setOnClickListener(this);
        mPrescribeRvList.setLayoutManager(new LinearLayoutManager(this));
        mPrescribeRvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .margin(30, 0)
                .size(2)
                .color(Color.parseColor("#dddddd"))
                .build());
        adapter.bindToRecyclerView(mPrescribeRvList);
        // Keeps the header shown together with the empty layout when there are no rows, so the add
        // button stays reachable.
        adapter.setHeaderAndEmpty(true);
        adapter.setEmptyView(R.layout.layout_empty_prescribe);
        mPrescribeRvList.setAdapter(adapter);
        /**
         * 点击事件
         */
        adapter.setOnItemClickListener((adapter, view, position) -> {

            // The position received here indexes mDatas directly, while the deletion notification
            // below adds one for the header.
            PrescriptionModel model = mDatas.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            ActivityUtils.startActivity(bundle, AddPrescribeActivity.class);
        });
        /**
         * 长按事件
         */
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            // Returning true consumes the long press. The delete request is sent only from the
            // dialog's positive button. The row is removed locally only when onNext arrives, using
            // the position captured at the time of the press.
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                new MaterialDialog.Builder(mAct)
                        .title("温馨提示")
                        .content("是否删除该记录")
                        .positiveText("删除")
                        .negativeText("取消")
                        .onPositive((dialog, which) -> {
                            // For a prescription with id 7, the "{id}" placeholder in
                            // DEL_PRESCRIPTIONS_ID becomes "7".
                            String url = Api.DEL_PRESCRIPTIONS_ID.replace("{id}", (mDatas.get(position).getId()) + "");
                            ServerApi.delData(new TypeToken<StdpResponse>() {
                                    },
                                    url
                            ).subscribeOn(Schedulers.io())
                                    .doOnSubscribe(disposable -> showLoading())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new StdpObservable<StdpResponse>() {
                                        @Override
                                        public void onSubscribe(Disposable d) {
                                            super.onSubscribe(d);
                                            addDisposable(d);
                                        }

                                        @Override
                                        public void onNext(StdpResponse response) {
                                            super.onNext(response);
                                            ToastUtils.showShort(response.message);
                                            mDatas.remove(position);
                                            // The adapter position is the list index plus one
                                            // because of the header row.
                                            PrescribeActivity.this.adapter.notifyItemRemoved(position + 1);
                                            // Hides the hint once the last row has been deleted.
                                            if (mDatas.isEmpty()) {
                                                mPrescribeTvHint.setVisibility(View.GONE);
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
                        }).show();
                return true;
            }
        });
        getData();
        mPrescribeRefreshLayout.setEnableRefresh(true);//启用刷新
        // Load more starts enabled. After each page, the next-link check in getData switches it on
        // or off.
        mPrescribeRefreshLayout.setEnableLoadmore(true);
        mPrescribeRefreshLayout.setOnRefreshLoadmoreListener(new OnRefreshLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                //加载更多
                pageIndex++;
                // getData requests the raised pageIndex; if that request fails, onError lowers it
                // again.
                getData();
            }

            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh restarts at page 1, so handleResponse replaces the rows instead of
                // appending.
                pageIndex = 1;
                getData();
            }
        });
    }

    /**
     * When a PrescribeListEvent is delivered on the main thread, the list reloads from page 1; a
     * null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(StdpEvent.PrescribeListEvent event) {
        if (event != null) {
            pageIndex = 1;
            getData();
        }
    }
    /**
     * 获取处方列表请求
     */
    private void getData() {
        // For pageIndex 3 the appended query is "?per_page=15&page=3".
        String url = Api.GET_PRESCRIPTIONS.concat("?per_page=" + 15
                + "&page=" + pageIndex);
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<PrescriptionModel>>>() {
                },
                url,
                null
        ).subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .map(arrayListStdpResponse -> {
                    // This map comes after observeOn, so it runs on the main thread and can switch
                    // the refresh layout. A next link that StringUtils.isEmpty reports as empty
                    // turns load more off.
                    if (StringUtils.isEmpty((String) arrayListStdpResponse.meta
                            .getPagination().getLinks().get("next"))) {
                        mPrescribeRefreshLayout.setEnableLoadmore(false);
                    } else {
                        mPrescribeRefreshLayout.setEnableLoadmore(true);
                    }
                    return arrayListStdpResponse.data;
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
                        dismissLoading();
                        // Both finish calls run regardless of which gesture started the request,
                        // so neither the refresh indicator nor the load-more indicator is left
                        // running.
                        mPrescribeRefreshLayout.finishLoadmore();
                        mPrescribeRefreshLayout.finishRefresh();
                        // With no rows, the header hint stays hidden after a failure.
                        if (mDatas.isEmpty()) {
                            mPrescribeTvHint.setVisibility(View.GONE);
                        }
                        // The failed page is asked for again by the next load more.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                        mPrescribeRefreshLayout.finishLoadmore();
                        mPrescribeRefreshLayout.finishRefresh();
                    }
                });
    }

    @Override
    protected String setTitle() {
        return "处方管理";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_prescribe;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {
        mDatas = new ArrayList<>();
        adapter = new PrescribeAdapter(mDatas);
    }

    @Override
    protected void initView() {
        headView = LayoutInflater.from(this).inflate(R.layout.layout_prescribe_head, null, false);
        mPrescribeTvAdd = (TextView) headView.findViewById(R.id.prescribe_tv_add);
        mPrescribeTvHint = headView.findViewById(R.id.prescribe_tv_hint);
        mPrescribeRvList = (RecyclerView) findViewById(R.id.prescribe_rv_list);
        mPrescribeRefreshLayout = (SmartRefreshLayout) findViewById(R.id.prescribe_refresh_layout);
    }

    /**
     * Merges one page into mDatas according to pageIndex, and keeps the adapter notified with
     * header-adjusted positions.
     */
    private void handleResponse(ArrayList<PrescriptionModel> prescriptionModels) {
        // A null or empty later page leaves the current rows untouched; an empty first page
        // clears them.
        if (prescriptionModels != null && prescriptionModels.size() > 0) {
            if (pageIndex == 1) {
                // Announces the removal of the old rows at adapter positions 1 to size before
                // clearing them, since position 0 is the header.
                adapter.notifyItemRangeRemoved(1, mDatas.size());
                mDatas.clear();
            }
            // Example: with 15 rows present and a page of 15 arriving, beginAdd is 15 and
            // notifyItemRangeInserted(16, 15) covers adapter positions 16 to 30.
            int beginAdd = mDatas.size();
            mDatas.addAll(prescriptionModels);
            if (beginAdd == 0) {
                // Rows replace the empty view (or all old rows), so the whole list changes.
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(beginAdd + 1, prescriptionModels.size());
            }
        } else {
            if (pageIndex == 1) {
                mDatas.clear();
                adapter.notifyDataSetChanged();
                mPrescribeTvHint.setVisibility(View.GONE);
            }
            // If the list is still empty after an empty page, load more is turned off; otherwise
            // the user is told there is no more data.
            if (mDatas.size() == 0) {
                mPrescribeRefreshLayout.setEnableLoadmore(false);
            } else {
                ToastUtils.showShort(R.string.no_more_data);
            }
        }
        // The hint is shown whenever rows exist, after either branch.
        if (!mDatas.isEmpty()) {
            mPrescribeTvHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 处方管理添加处方
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Only the header's add button is handled. It opens AddPrescribeActivity with no extras,
        // whereas a row tap passes the model under "model".
        switch (v.getId()) {
            case R.id.prescribe_tv_add:
                ActivityUtils.startActivity(AddPrescribeActivity.class);
                break;
        }
    }
}
