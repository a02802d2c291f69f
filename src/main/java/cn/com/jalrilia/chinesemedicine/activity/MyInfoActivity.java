/*
 * Shows the signed-in doctor's certification profile: avatar, name, title, hospital, location and
 * a horizontal strip of certificate images. onAfterView sets up the strip and its preview click,
 * then calls getAuthInfo. getAuthInfo fetches the verification record off the main thread and
 * passes it to handleResult on the main thread. handleResult fills the text views and resolves the
 * province and city ids through the local database. It then adds the certificate URLs to mDatas,
 * the list that both the adapter and the preview click handler read.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.RecordImageAdapter;
import cn.com.jalrilia.chinesemedicine.base.DatabaseManager;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.chinesemedicine.model.city.ProviceModel;
import cn.com.jalrilia.chinesemedicine.model.doctor.AuthModel;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.chinesemedicine.widget.CharAvatarView;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.google.gson.reflect.TypeToken;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MyInfoActivity extends StdpActvity {

    private CharAvatarView mMyInfoIvHead;
    private TextView mMyInfoTvName;
    private TextView mMyInfoTvLocation;
    private TextView mMyInfoTvHospital;
    private TextView mMyInfoTvTitle;
    private RecyclerView mMyInfoRvPhotos;
    private RecordImageAdapter adapter;
    /**
     * Passed to the adapter in onAfterView and changed in place by handleResult, followed by
     * notifyDataSetChanged, so it is never reassigned after the adapter is built.
     */
    private List<ImageUIModel> mDatas = null;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        // A stored "user" status of 3 replaces the title with the in-progress certification label;
        // any other value keeps the title from setTitle.
        if (SPUtils.init(mAct, "user").getInt("status") == 3) {
            mTitleTv.setText("正在认证");
        }

        String avatarUrl = StdpApplication.doctorModel.getAvatar();
        // Glide is asked to load only when a URL exists; otherwise the head view is left
        // untouched.
        if (!StringUtils.isEmpty(avatarUrl)) {
            GlideApp.with(mAct).load(avatarUrl).into(mMyInfoIvHead);
        }

        mDatas = new ArrayList<>();
        adapter = new RecordImageAdapter(mDatas);
        adapter.setAdd(false);
        mMyInfoRvPhotos.setAdapter(adapter);
        //调转到预览
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            Bundle bundle = new Bundle();
            // The preview gets a copy, so removing the empty-URL model does not alter mDatas;
            // remove(Object) drops only the first element equal to ImageUIModel(""), relying on
            // that class's equals.
            ArrayList<ImageUIModel> previewList = new ArrayList<ImageUIModel>();
            previewList.addAll(mDatas);
            previewList.remove(new ImageUIModel(""));
            bundle.putSerializable("image", previewList);
            // position is the tapped adapter index, forwarded unchanged with the copied list.
            bundle.putInt("position", position);
            ActivityUtils.startActivity(bundle, PrewImageActivity.class);
        });
        // Horizontal strip, with the divider decoration adding a transparent 20-unit gap between
        // thumbnails.
        mMyInfoRvPhotos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mMyInfoRvPhotos.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .color(Color.TRANSPARENT).size(20).build());

        // The request starts only after the adapter and mDatas exist, because handleResult writes
        // into mDatas and notifies the adapter.
        getAuthInfo();
    }

    /**
     * The request runs on the io scheduler and shows loading when subscribed. The response is
     * unwrapped to its data, and results arrive on the main thread so handleResult can touch
     * views.
     */
    private void getAuthInfo() {
        ServerApi.getData(new TypeToken<StdpResponse<AuthModel>>() {
                }, Api.GET_VERIFY_INFO, null)
                .subscribeOn(Schedulers.io())                 //后台请求数据
                .doOnSubscribe(disposable -> showLoading())       //loading
                .map(authModelStdpResponse -> authModelStdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())  //主线程更新UI
                .subscribe(new StdpObservable<AuthModel>(false) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(AuthModel value) {
                        super.onNext(value);
                        // Only a non-null record is rendered; otherwise the views keep their
                        // current contents.
                        if (value != null) {
                            handleResult(value);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Loading is dismissed on both terminal paths, because a subscriber
                        // receives either onError or onComplete, not both.
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }

    private void handleResult(AuthModel value) {
        mMyInfoTvName.setText(StringUtils.formatStr(value.getName(), 10));
        mMyInfoTvTitle.setText(value.getTitle());
        mMyInfoTvHospital.setText(StringUtils.formatStr(value.getOrganization(), 10));

        int provinceId = value.getProvince();
        int cityId = value.getCity();
        // One QueryBuilder serves both lookups, each filtering ProviceModel rows by id, so
        // provinces and cities come from the same table.
        QueryBuilder qb = new QueryBuilder<ProviceModel>(ProviceModel.class);
        List<ProviceModel> provinceList = DatabaseManager.getInstance().getQueryByWhere(qb.where("id = ?", provinceId));
        List<ProviceModel> cityList = DatabaseManager.getInstance().getQueryByWhere(qb.where("id = ?", cityId));
        // Location is written only when both ids resolve; for example, province 11 found but city
        // 1101 missing leaves the view unchanged.
        if (!provinceList.isEmpty() && !cityList.isEmpty()) {
            String provinceName = provinceList.get(0).getName();
            String cityName = cityList.get(0).getName();
            mMyInfoTvLocation.setText(provinceName + "-" + cityName);
        }

        List<String> certificates = value.getCertificates();
        // A null or empty list returns before notifyDataSetChanged, leaving any earlier thumbnails
        // in place.
        if (certificates == null || certificates.isEmpty()) return;

        // With exactly four certificates the list is emptied first, so those four replace whatever
        // mDatas held, including any empty-URL entry; for other counts the existing entries stay.
        if (certificates.size() == 4) {
            mDatas.clear();
        }

        for (String url : certificates) {
            // Each URL goes in front of the first empty-URL entry, keeping that entry last; for
            // example, [a, ""] plus b gives [a, b, ""]. When there is no such entry, the URL is
            // appended.
            int targetPos = mDatas.indexOf(new ImageUIModel(""));
            if (targetPos >= 0) {
                mDatas.add(targetPos, new ImageUIModel(url));
            } else {
                mDatas.add(new ImageUIModel(url));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initView() {
        mMyInfoIvHead = (CharAvatarView) findViewById(R.id.my_info_iv_head);
        mMyInfoTvName = (TextView) findViewById(R.id.my_info_tv_name);
        mMyInfoTvLocation = (TextView) findViewById(R.id.my_info_tv_location);
        mMyInfoTvHospital = (TextView) findViewById(R.id.my_info_tv_hospital);
        mMyInfoTvTitle = (TextView) findViewById(R.id.my_info_tv_title);
        mMyInfoRvPhotos = (RecyclerView) findViewById(R.id.my_info_rv_photos);
    }

    @Override
    protected String setTitle() {
        return "我的认证";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_info;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }
}
