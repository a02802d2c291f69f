/*
 * Shows a paged list of prescription copy records for one team, passed in under the "team" extra.
 * getTranscribes requests the page in pageIndex, turns load-more on or off from the response's
 * pagination meta, and hands the rows to handleResponse. A pull-to-refresh or a
 * "refresh_copy_party" string event resets to page 1, load-more advances one page, and a failed
 * request steps pageIndex back so the same page is asked for again. Tapping a row opens the
 * patient's record in preview mode, and the upload button opens the upload screen for this team.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.CopyPartyListAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.copyparty.CopyPartyModel;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CopyPartyListActivity extends StdpActvity implements View.OnClickListener {

    /**
     * Shared by the adapter and the click handler; page 1 clears it and later pages append to it.
     */
    private List<CopyPartyModel>  mDatas;

    private ImageView             mCopyPartyListIvBg;
    private TextView              mCopyPartyListTvUpload;
    private RecyclerView          mCopyPartyListRvList;
    private CopyPartyListAdapter  mAdapter;
    private TextView              mToolbarTitle;
    private SmartRefreshLayout    mRefreshLayout;
    /**
     * Read from the "team" extra in onAfterView; every request URL and the toolbar title depend on
     * it, so the screen needs that extra to start.
     */
    private GroupModel groupModel;

    @Override
    protected int getLayoutId () {
        return R.layout.activity_copy_party_list;
    }

    @Override
    protected int isTranslucentStatus () {
        return 0;
    }

    @Override
    protected String setTitle () {
        return null;
    }

    @Override
    protected void onBeforeView () {

    }

    @Override
    protected void initView () {
        mCopyPartyListIvBg = findViewById(R.id.copy_party_list_iv_bg);
        mCopyPartyListTvUpload = findViewById(R.id.copy_party_list_tv_upload);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mCopyPartyListRvList = findViewById(R.id.copy_party_list_rv_list);
        mCopyPartyListTvUpload.setOnClickListener(this);
        mRefreshLayout = findViewById(R.id.refreshLayout);
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onReceive (final String code) {
        if ("refresh_copy_party".equals(code)) {
            // Triggers the refresh layout's refresh, which ends in onRefresh resetting to page 1
            // and reloading.
            mRefreshLayout.autoRefresh();
        }
    }

    @Override
    protected void onAfterView () {
        mDatas = new ArrayList();
        mAdapter = new CopyPartyListAdapter(mDatas);
        mCopyPartyListRvList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter.bindToRecyclerView(mCopyPartyListRvList);
        mAdapter.setEmptyView(R.layout.layout_empty_copy_party);
        mCopyPartyListRvList.setAdapter(mAdapter);
        groupModel = (GroupModel) getIntent().getExtras().getSerializable("team");
        // The first page loads without the refresh animation; the title is set after the call
        // because the request completes later.
        getTranscribes();
        mToolbarTitle.setText(groupModel.getName() + "处方库");
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick (BaseQuickAdapter adapter, View view, int position) {
                CopyPartyModel copyPartyModel = mDatas.get(position);
                Bundle bundle = new Bundle();
                // Preview mode is passed along with the team and the record's patient id.
                bundle.putBoolean("isPreview", true);
                bundle.putSerializable("groupModel", groupModel);
                bundle.putInt("patient_id", copyPartyModel.getPatient().getId());
                ActivityUtils.startActivity(bundle, PatientInfoActivity.class);
            }
        });
        mRefreshLayout.setEnableRefresh(true);
        // Load-more stays off until a response's pagination shows that more pages exist.
        mRefreshLayout.setEnableLoadmore(false);
        mRefreshLayout.setOnRefreshLoadmoreListener(new OnRefreshLoadmoreListener() {
            @Override
            public void onLoadmore (RefreshLayout refreshlayout) {
                // The page number is advanced before the request, and onError undoes it if the
                // request fails.
                pageIndex++;
                getTranscribes();
            }

            @Override
            public void onRefresh (RefreshLayout refreshlayout) {
                // Resetting to 1 makes handleResponse clear the old rows before adding the new
                // page.
                pageIndex = 1;
                getTranscribes();
            }
        });
    }

    /**
     * The page number of the latest request, starting at 1; it is the page query parameter for
     * each request.
     */
    private int pageIndex = 1;


    /**
     * 查询抄方记录列表
     */
    private void getTranscribes () {
        // Pages hold 15 records each, and pageIndex is appended as the page parameter, for example
        // page=2 for the second load.
        String url       = Api.GET_TRANSCRIBE.replace("{team_id}", groupModel.getId() + "") + "?per_page=15&page=" + pageIndex;
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<CopyPartyModel>>>() {
        }, url, null).doOnSubscribe(disposable -> {
            showLoading();
        }).map(response -> {
            // Without meta the load-more setting is left as it was.
            if(null!=response.meta){
                int total_page = response.meta.getPagination().getTotal_pages();
                int current_page=response.meta.getPagination().getCurrent_page();
                // With current page 2 of 3 load-more is enabled; on page 3 of 3 it is disabled, so
                // the last page cannot request a further one.
                if(current_page<total_page){
                    mRefreshLayout.setEnableLoadmore(true);
                }else{
                    mRefreshLayout.setEnableLoadmore(false);
                }
            }
            return response.data;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new StdpObservable<ArrayList<CopyPartyModel>>() {
            @Override
            public void onSubscribe (Disposable d) {
                super.onSubscribe(d);
                addDisposable(d);
            }

            @Override
            public void onNext (ArrayList<CopyPartyModel> copyPartyModels) {
                super.onNext(copyPartyModels);
                handleResponse(copyPartyModels);
            }

            @Override
            public void onError (Throwable e) {
                super.onError(e);
                dismissLoading();
                // Stepping back keeps the next load-more on the failed page: if page 3 fails,
                // pageIndex returns to 2 and the next load-more asks for 3 again; page 1 is never
                // lowered.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // Both indicators are stopped, since the failed request may have come from either
                // gesture.
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadmore();
            }

            @Override
            public void onComplete () {
                super.onComplete();
                dismissLoading();
            }
        });
    }

    private void  handleResponse(ArrayList<CopyPartyModel> copyPartyModels){
        // A first-page response replaces the list, so old rows are cleared and the adapter is told
        // before any new rows are added.
        if(pageIndex==1){
            mDatas.clear();
            mAdapter.notifyDataSetChanged();
        }
        if(copyPartyModels!=null&&copyPartyModels.size()>0){
            // New rows are announced as a range from the old size, for example 15 existing rows
            // plus 7 new gives notifyItemRangeInserted(15, 7).
            int start=mDatas.size();
            mDatas.addAll(copyPartyModels);
            mAdapter.notifyItemRangeInserted(start,copyPartyModels.size());
        }else{
            // A null or empty page shows the no-more-data message, including on page 1 when the
            // team has no records.
            ToastUtils.showShort(R.string.no_more_data);
        }
        // The toolbar title is hidden whenever the list ends up empty and shown otherwise.
        if(mDatas.size()==0){
            mToolbarTitle.setVisibility(View.GONE);
        }else{
            mToolbarTitle.setVisibility(View.VISIBLE);
        }
        // Both refresh and load-more indicators are finished, whichever started the request.
        mRefreshLayout.finishRefresh();
        mRefreshLayout.finishLoadmore();
    }


    @Override
    public void onClick (View v) {
        if (v.getId() == R.id.copy_party_list_tv_upload) {
            try {
                Bundle bundle = new Bundle();
                // The upload screen receives this single team under the "teams" key; any exception
                // while starting it shows a toast that no team is available for upload.
                bundle.putSerializable("teams", groupModel);
                ActivityUtils.startActivity(bundle, UploadCopyPartyActivity.class);
            } catch (Exception e) {
                ToastUtils.showShort("暂无可上传团队");
            }
        }
    }

}
