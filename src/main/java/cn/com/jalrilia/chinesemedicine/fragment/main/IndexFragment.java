/*
 * Builds the home tab, which has a list of four feature entries below a header holding a banner
 * carousel and two patient shortcuts, plus title-bar buttons for QR scanning and a feedback chat.
 * onBeforeView creates the items and the adapter, initView finds the refresh layout and the list,
 * and onAfterView wires them together, so it needs both of the others to have run first. Banner
 * data comes from GET_BANNERS, which is fetched on lazyLoad and again on every pull-to-refresh.
 * Each result replaces mBannerModels, which the banner click handler indexes by page position.
 */
package cn.com.jalrilia.chinesemedicine.fragment.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.activity.AddPatientActivity;
import cn.com.jalrilia.chinesemedicine.activity.CopyPartyActivity;
import cn.com.jalrilia.chinesemedicine.activity.FollowUpActivity;
import cn.com.jalrilia.chinesemedicine.activity.MainActivity;
import cn.com.jalrilia.chinesemedicine.activity.PrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.QrScanActivity;
import cn.com.jalrilia.chinesemedicine.activity.WebViewActivity;
import cn.com.jalrilia.chinesemedicine.adapter.IndexAdapter;
import cn.com.jalrilia.chinesemedicine.base.BaseStdpFragment;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.BannerModel;
import cn.com.jalrilia.chinesemedicine.model.IndexItem;
import cn.com.jalrilia.chinesemedicine.widget.banner.MZBannerView;
import cn.com.jalrilia.chinesemedicine.widget.banner.holder.MZViewHolder;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.CSCustomServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends BaseStdpFragment implements View.OnClickListener {
    private List<IndexItem> items;
    private IndexAdapter indexAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mIndexRvList;
    private MZBannerView mIndexBanner;
    private ImageView mIndexIvAll;
    /**
     * Starts empty and is replaced, not appended to, by each successful fetch, so page clicks
     * always index the latest list.
     */
    private ArrayList<BannerModel> mBannerModels = new ArrayList<>();
    private ImageView mIndexIvAdd;


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public IndexFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty Bundle; no arguments are read back here.
     */
    public static IndexFragment newInstance() {
        Bundle args = new Bundle();
        IndexFragment fragment = new IndexFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_index;
    }

    @Override
    protected String setTitle() {
        return "首页";
    }

    @Override
    protected void initView() {
        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        mIndexRvList = (RecyclerView) findViewById(R.id.index_rv_list);
    }

    @Override
    protected void onBeforeView() {
        // The order of these entries fixes positions 0 to 3 in the item click switch in
        // onAfterView, so reordering them means changing that switch too.
        items = new ArrayList<>();
        items.add(new IndexItem("处方管理", "管理自己的常用处方", R.drawable.ic_index_prescription));
        items.add(new IndexItem("问诊单模板", "中医问诊“十问歌”", R.drawable.ic_index_inquiry));
        items.add(new IndexItem("医生随访", "随时随地掌握您的患者", R.drawable.ic_index_follow));
        items.add(new IndexItem("抄方", "查看团队成员分享的处方", R.drawable.ic_index_copy_party));
        indexAdapter = new IndexAdapter(items);
    }

    @Override
    protected void onAfterView() {
        // Load-more is off, and a refresh reloads only the banner because the four items are
        // static.
        mRefreshLayout.setEnableLoadmore(false);
        mRefreshLayout.setOnRefreshListener(refreshLayout -> {
            getBanner();
        });
        // mLeftIv, mRightIv and mTitleTv are not declared here, so they come from the base
        // fragment's title bar.
        mLeftIv.setImageResource(R.drawable.ic_index_scan);
        mLeftIv.setOnClickListener(v -> {
            startActivity(QrScanActivity.class);
        });
        mRightIv.setText("意见反馈");
        mRightIv.setGravity(Gravity.CENTER);
        mRightIv.setOnClickListener(v -> {
            if (isStartActivity()) {
                //创建客服详情
                CSCustomServiceInfo csInfo = new CSCustomServiceInfo.Builder().nickName("意见反馈").build();
                // Opens a RongIM customer-service chat titled 意见反馈 with Api.KEFU_ID as the target.
                RongIM.getInstance().startCustomerServiceChat(_mActivity, Api.KEFU_ID, "意见反馈", csInfo);
            }
        });
        // The size is applied as raw pixels through COMPLEX_UNIT_PX; the default sp unit of
        // setTextSize would scale it again.
        float displayTextSize = AutoUtils.getDisplayTextSize(24);
        mRightIv.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayTextSize);
        mRightIv.setTextColor(getResources().getColor(R.color.colorPrimary));
        mTitleTv.setText("小智中医");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_index_feedback);
        // Places the feedback icon to the left of the text, at the icon's own size.
        mRightIv.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
        mIndexRvList.setLayoutManager(new LinearLayoutManager(_mActivity));
        // The header is inflated with no parent, so its banner and shortcut images are looked up
        // on this view and not through the fragment's findViewById.
        View view = View.inflate(_mActivity, R.layout.layout_index_header, null);
        mIndexBanner = view.findViewById(R.id.index_banner);
        mIndexIvAdd = view.findViewById(R.id.index_iv_add_patient);
        mIndexIvAll = view.findViewById(R.id.index_iv_all_patient);
        mIndexIvAdd.setOnClickListener(this);
        mIndexIvAll.setOnClickListener(this);
        indexAdapter.setHeaderView(view);
        //轮播图
        //设置指示器
        mIndexBanner.setIndicatorRes(R.drawable.shape_index_indicator_unselect, R.drawable.shape_index_indicator_select);
        // position indexes mBannerModels. A page with an empty redirect opens nothing; otherwise
        // WebViewActivity gets the page's title and redirect URL.
        mIndexBanner.setBannerPageClickListener((v, position) -> {
            if (isStartActivity()) {
                BannerModel bannerModel = mBannerModels.get(position);
                if (!StringUtils.isEmpty(bannerModel.getRedirect())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", bannerModel.getTitle());
                    bundle.putString("url", bannerModel.getRedirect());
                    ActivityUtils.startActivity(bundle, WebViewActivity.class);
                }
            }
        });
        mIndexBanner.setIndicatorVisible(true);
        mIndexRvList.setAdapter(indexAdapter);
        indexAdapter.setOnItemClickListener((adapter, itemView, position) -> {
            // Positions follow the item order built in onBeforeView, and any other position
            // matches no case and does nothing.
            switch (position) {
                case 0://处方管理
                    startActivity(PrescribeActivity.class);
                    break;
                case 1:
                    //加载问诊单模板
                    if (isStartActivity()) {
                        Bundle bundle = new Bundle();
                        // Opens the shared questionnaire preview page under HOST in the web view.
                        bundle.putString("url", Api.HOST + "/questionnaire/preview?category=interrogation&type=universal");
                        bundle.putString("title", "问诊单模板");
                        ActivityUtils.startActivity(bundle, WebViewActivity.class);
                    }
                    break;
                case 2://我的随访
                    startActivity(FollowUpActivity.class);
                    break;
                case 3:
                    startActivity(CopyPartyActivity.class);
                    break;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.index_iv_add_patient:
                //添加患者
                startActivity(AddPatientActivity.class);
                break;
            case R.id.index_iv_all_patient:
                //切换到患者
                if (_mActivity instanceof MainActivity) {
                    ((MainActivity) _mActivity).switchPos(MainActivity.POS_PATIENT);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.d("执行了停止onPause");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can run before onAfterView creates the banner, so the null check is
        // needed; the carousel is paused when the tab is hidden.
        if (!isVisibleToUser) {
            if (mIndexBanner != null) {
                mIndexBanner.pause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void lazyLoad() {
        // Makes the first banner fetch; later fetches come from pull-to-refresh.
        getBanner();
    }

    private void getBanner() {
        // The anonymous TypeToken keeps the full generic type StdpResponse<ArrayList<BannerModel>>
        // so that Gson can build the banner list; null is passed as the third argument.
        Observable<StdpResponse<ArrayList<BannerModel>>> bannerModelObservable = ServerApi.getData(new TypeToken<StdpResponse<ArrayList<BannerModel>>>() {
        }, Api.GET_BANNERS, null);
        // The request runs on the io scheduler, map keeps only the data field, and results are
        // handled on the main thread because they change views. RxJava 2 rejects null values, so a
        // response whose data is null ends in onError, which hides the banner.
        bannerModelObservable.subscribeOn(Schedulers.io())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ArrayList<BannerModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Hands the subscription to the base fragment's addDisposable so it is
                        // tracked there.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<BannerModel> bannerModels) {
                        if (bannerModels != null) {
                            mIndexBanner.setVisibility(View.VISIBLE);
                            mBannerModels = bannerModels;
                            //设置banner
                            mIndexBanner.setPages(mBannerModels, () -> new BannerViewHolder<>());
                        } else {
                            mIndexBanner.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mIndexBanner.setVisibility(View.GONE);
                        // Ends the pull-to-refresh animation on failure, as onComplete does on
                        // success; without it the indicator would keep spinning.
                        mRefreshLayout.finishRefresh();
                    }

                    @Override
                    public void onComplete() {
                        mRefreshLayout.finishRefresh();
                    }
                });
    }

    /**
     * Being static, the holder keeps no reference to the fragment. Each holder stores the
     * ImageView made in createView, so createView must run before onBind.
     */
    public static class BannerViewHolder<T> implements MZViewHolder<T> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.item_image, null);
            mImageView = (ImageView) view.findViewById(R.id.banner_image);
            return view;
        }

        @Override
        public void onBind(Context context, int position, T data) {
            // 数据绑定
            BannerModel bannerModel = (BannerModel) data;
            // Glide loads the banner image URL into the holder's ImageView.
            GlideApp
                    .with(context)
                    .load(bannerModel.getUrl())
                    .into(mImageView);

        }
    }
}
