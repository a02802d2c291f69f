/*
 * Lets a doctor view and submit an identity verification record. On start it loads the current
 * record from the server and fills in the name, title, hospital, region and certificate photos.
 * Editing is locked when the returned status is approved or pending. Certificate photos come from
 * an image picker, are compressed locally and shown in a grid where an entry equal to new
 * ImageUIModel("") acts as the add slot. The avatar is picked, cropped to a cache file and
 * uploaded on its own. On submit the fields are validated and local photos are uploaded
 * concurrently; once all uploads finish, the collected URLs are sent with the form and the screen
 * closes.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import cn.com.jalrilia.chinesemedicine.widget.InputDialog;
import cn.com.jalrilia.chinesemedicine.widget.MenuLayout;
import cn.com.jalrilia.chinesemedicine.widget.pickerview.CityPicker;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.IntentUtils;
import cn.com.jalrilia.libray.utils.RegexUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.jay.daguerre.Daguerre;
import com.jay.daguerre.provider.ImageLoader;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.lzy.okgo.model.HttpParams;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class AuthActivity extends StdpActvity implements View.OnClickListener {
    /**
     * Destination for the crop step: the cropper writes the avatar to temp.png in the external
     * cache dir, which request code 100 reads back.
     */
    private Uri outPutUri;

    private CharAvatarView mAuthIvHead;
    private TextView mAuthTvHeadHint;
    private TextView mAuthTvName;
    private MenuLayout mAuthMlLocation;
    private MenuLayout mAuthMlHospital;
    private MenuLayout mAuthMlTitle;
    private RecyclerView mAuthGvPhotos;
    private TextView mAuthTvConfirm;

    /**
     * Grid backing list shared with the adapter; besides real photos it may hold one placeholder
     * equal to new ImageUIModel(""), which the click, insert and submit logic all look up by
     * equality.
     */
    private List<ImageUIModel> mDatas = null;

    private RecordImageAdapter adapter;

    private String[] titleArr;

    /**
     * Non-empty only after the server reports status 1 or 3; onClick then shows it as a toast and
     * ignores every tap.
     */
    private String messageHint = "";

    /**
     * Region ids sent on submit, first taken from the server record and later replaced by the city
     * picker.
     */
    private int provinceId;
    /**
     * Server id of the existing verification record; it stays 0 until a record is loaded or
     * created, and at 0 or below the submit uses POST instead of PUT.
     */
    private int auth_id;
    private int cityId;
    /**
     * Built by uploadImage just before each submit; merges one upload per local photo and
     * completes only when all of them have.
     */
    private Observable<StdpResponse<HashMap<String, Object>>> imageObservable;

    /**
     * Kept so the city picker can open with the current region preselected.
     */
    private ProviceModel provinceModel;
    private ProviceModel cityModel;
    private String avatar_url;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth;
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
        adapter = new RecordImageAdapter(mDatas);
        adapter.setAddIcon(true);

        // An existing avatar switches the hint text and shows the remote image in place of the
        // letter avatar.
        avatar_url = StdpApplication.doctorModel.getAvatar();

        if (!StringUtils.isEmpty(avatar_url)) {
            mAuthTvHeadHint.setText("修改头像");
            GlideApp.with(mAct).load(avatar_url).into(mAuthIvHead);
        }

        adapter.setMaxSelect(6);
        mAuthGvPhotos.setAdapter(adapter);

        // The delete icon removes that photo from the shared list, and the adapter is told the
        // exact position so only that cell animates.
        adapter.setOnItemChildClickListener((adapter, view, i) -> {
            int id = view.getId();
            if (id == R.id.item_add_record_image_iv_del) {
                mDatas.remove(i);
                adapter.notifyItemRemoved(i);
            }
        });

        adapter.setOnItemClickListener((adapter, view, i) -> {
            ImageUIModel imageUIModel = mDatas.get(i);
            // An empty small URL marks the add-slot cell; other cells open the preview.
            if (StringUtils.isEmpty(imageUIModel.getSmall_url())) {
                int max = 0;
                // Picker limit is 6 minus the real photos; e.g. 4 entries including the
                // placeholder means 3 photos, so max = 6 - 4 + 1 = 3. Without a placeholder 6
                // entries give 0 and the picker is not opened.
                if (mDatas.contains(new ImageUIModel(""))) {
                    max = 6 - mDatas.size() + 1;
                } else {
                    max = 6 - mDatas.size();
                }
                if (max == 0) {
                    ToastUtils.showShort("最多选择4张照片");
                    return;
                }
                Daguerre.with(mAct).maxSelectable(max)
                        .mimeType(Daguerre.MIME_TYPE_IMAGE).setImageLoader(new ImageLoader() {
                    @Override
                    public void loadImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl) {
                        GlideApp.with(context).load(url).into(imageView);
                    }

                    @Override
                    public void loadPreviewImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl) {
                        GlideApp.with(context).load(url).into(imageView);
                    }

                    @Override
                    public void loadAlbumImage(Context context, ImageView imageView, String url) {
                        GlideApp.with(context).load(url).into(imageView);
                    }
                }).launch(2);
            } else {
                Bundle bundle = new Bundle();
                // The preview gets a copy without the placeholder, so the positions it shows are
                // those of real photos only.
                ArrayList<ImageUIModel> array = new ArrayList<>();
                array.addAll(mDatas);
                array.remove(new ImageUIModel(""));
                bundle.putSerializable("image", array);
                bundle.putInt("position", i);
                ActivityUtils.startActivity(bundle, PrewImageActivity.class);
            }
        });
        titleArr = getResources().getStringArray(R.array.title);

        mAuthGvPhotos.setLayoutManager(new GridLayoutManager(this, 4));
        // Colour 0 draws the 20px dividers fully transparent, so they act purely as spacing
        // between rows.
        mAuthGvPhotos.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).color(0).size(20).build());
        getAuthInfo();
    }

    /**
     * Loads the current verification record and hands a non-null result to handleResult on the
     * main thread; the loading indicator is dismissed on both completion and error.
     */
    private void getAuthInfo() {
        String url = Api.GET_VERIFY_INFO;
        Observable<StdpResponse<AuthModel>> data = ServerApi.getData(new TypeToken<StdpResponse<AuthModel>>() {
        }, url, null);
        data.subscribeOn(Schedulers.io()).doOnSubscribe(disposable -> {
            showLoading();
        }).map(authModelStdpResponse -> authModelStdpResponse.data).observeOn(AndroidSchedulers.mainThread()).subscribe(new StdpObservable<AuthModel>(false) {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Registering the subscription lets the base activity dispose of it together with
                // its other requests.
                addDisposable(d);
            }

            @Override
            public void onNext(AuthModel authModel) {
                super.onNext(authModel);
                if (authModel != null) {
                    handleResult(authModel);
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

    /**
     * Copies the server record into the form and state, resolves region names from the local
     * province table, then applies the status and merges the certificate URLs into the grid.
     */
    private void handleResult(AuthModel authModel) {
        this.auth_id = authModel.getId();
        mAuthTvName.setText(authModel.getName());
        mAuthMlTitle.setValue(authModel.getTitle());
        mAuthMlHospital.setValue(authModel.getOrganization());
        this.provinceId = authModel.getProvince();
        this.cityId = authModel.getCity();

        QueryBuilder<ProviceModel> queryBuilder = new QueryBuilder<>(ProviceModel.class);
        List<ProviceModel> province = DatabaseManager.getInstance().getQueryByWhere(queryBuilder.where("id = ?", provinceId));
        List<ProviceModel> city = DatabaseManager.getInstance().getQueryByWhere(queryBuilder.where("id = ?", cityId));
        // The location text and the picker preselection are set only when both ids are found
        // locally; otherwise the row keeps its old value.
        if (!province.isEmpty() && !city.isEmpty()) {
            provinceModel = province.get(0);
            cityModel = city.get(0);
            mAuthMlLocation.setValue(province.get(0).getName() + "-" + city.get(0).getName());
        }

        int status_code = authModel.getStatus_code();
        // The status is cached under "status" in the "user" preferences before the switch runs, so
        // every code, including those with no case here, is stored.
        SPUtils.init(mAct, "user").put("status", status_code);
        switch (status_code) {
            case 1:
                // Approved: adding photos is turned off and the avatar hint and submit button are
                // hidden; the non-empty messageHint also blocks every click.
                adapter.setAdd(false);
                messageHint = "认证通过";
                mAuthTvHeadHint.setVisibility(View.GONE);
                mAuthTvConfirm.setVisibility(View.GONE);
                break;
            case 3:
                // Pending review: the hint also becomes the screen title, and submitting is hidden
                // until the review ends.
                messageHint = "正在认证";
                mTitleTv.setText(messageHint);
                adapter.setAdd(false);
                mAuthTvConfirm.setVisibility(View.GONE);
                break;
        }

        List<String> certificates = authModel.getCertificates();
        if (certificates!= null&&!certificates.isEmpty()){
            // Six certificates fill the grid, so the list is cleared first and the placeholder is
            // dropped rather than kept as a seventh cell.
            if (certificates.size() == 6) {
                mDatas.clear();
            }
            for (String cert : certificates) {
                // Each URL goes in just before the placeholder when one exists, so the add slot
                // keeps its position after the photos.
                int indexOf = mDatas.indexOf(new ImageUIModel(""));
                if (indexOf >= 0) {
                    mDatas.add(indexOf, new ImageUIModel(cert));
                } else {
                    mDatas.add(new ImageUIModel(cert));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initView() {
        mAuthIvHead = (CharAvatarView) findViewById(R.id.auth_iv_head);
        mAuthTvHeadHint = (TextView) findViewById(R.id.auth_tv_head_hint);
        mAuthTvName = (TextView) findViewById(R.id.auth_tv_name);
        mAuthMlLocation = (MenuLayout) findViewById(R.id.auth_ml_location);
        mAuthMlHospital = (MenuLayout) findViewById(R.id.auth_ml_hospital);
        mAuthMlTitle = (MenuLayout) findViewById(R.id.auth_ml_title);
        mAuthGvPhotos = (RecyclerView) findViewById(R.id.auth_gv_photos);
        mAuthTvConfirm = (TextView) findViewById(R.id.auth_tv_confirm);

        mAuthIvHead.setOnClickListener(this);
        mAuthTvName.setOnClickListener(this);
        mAuthTvConfirm.setOnClickListener(this);
        mAuthMlTitle.setOnClickListener(this);
        mAuthMlLocation.setOnClickListener(this);
        mAuthMlHospital.setOnClickListener(this);
    }

    @Override
    protected String setTitle() {
        return "医生认证";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is certificate photos, code 1 the avatar pick that leads to a crop, and code 100
        // the finished crop.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            ArrayList<String> photos = Daguerre.obtainResultSet(data);
            // A one-element array serves as a counter the anonymous listener can change; success
            // and failure both count, so the grid refreshes once, after the last photo's callback.
            final int[] count = {0};
            // Luban skips compressing files whose size is below the 500 threshold and passes them
            // through as they are.
            Luban.with(this).load(photos).ignoreBy(500).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(File file) {
                    dismissLoading();
                    count[0]++;
                    int indexOf = mDatas.indexOf(new ImageUIModel(""));
                    // Each compressed file goes in just before the placeholder.
                    mDatas.add(indexOf, new ImageUIModel(file.getPath()));
                    if (count[0] == photos.size()) {
                        // Seven entries mean six photos plus the placeholder; e.g. 3 photos, the
                        // slot and 3 new photos give 7, so the slot is removed to leave a full
                        // grid of 6.
                        if (mDatas.size() > 6) {
                            mDatas.remove(new ImageUIModel(""));
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    dismissLoading();
                    ToastUtils.showShort(R.string.compress_error);
                    count[0]++;
                    if (count[0] == photos.size()) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }).launch();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            String path = Daguerre.obtainResult(data);

            // Same cache path that the code-100 branch reads, so the crop output and the upload
            // refer to one file.
            outPutUri = Uri.fromFile(new File(getExternalCacheDir() + "/temp.png"));
            // The picked file is shared through a content URI built by IntentUtils, while the crop
            // output stays a plain file URI.
            Uri fileProviderUri = IntentUtils.getUriForFile(AuthActivity.this, new File(path));
            // Crops to 300x300 and returns to this activity with request code 100.
            IntentUtils.cropImageUri(this, fileProviderUri, outPutUri, 300, 300, 100);
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            File temp = new File(getExternalCacheDir() + "/temp.png");
            // The cropped image is shown right away, before the upload finishes.
            GlideApp.with(mAct).load(temp).into(mAuthIvHead);
            uploadAvatar(temp.getPath());
        }

    }

    /**
     * Posts the cropped file as the "avatar" field; on success the returned URL is written to the
     * global doctor model so other screens see it, and the local temp file is deleted.
     */
    private void uploadAvatar(String path) {
        String url = Api.POST_AVATAR;
        File f = new File(path);
        HttpParams params = new HttpParams();
        params.put("avatar", f);
        Observable<StdpResponse<HashMap<String, String>>> uploadImgObser = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, String>>>() {
        }, url, params);
        uploadImgObser.subscribeOn(Schedulers.io()).doOnSubscribe(disposable -> {
            showLoading();
        }).map(hashMapStdpResponse -> hashMapStdpResponse.data).observeOn(AndroidSchedulers.mainThread()).subscribe(new StdpObservable<HashMap<String, String>>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                addDisposable(d);
            }

            @Override
            public void onNext(HashMap<String, String> stringStringHashMap) {
                super.onNext(stringStringHashMap);
                avatar_url = stringStringHashMap.get("avatar");
                StdpApplication.doctorModel.setAvatar(avatar_url);
                f.delete();
                GlideApp.with(mAct).load(avatar_url).into(mAuthIvHead);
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
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Any status message means the record is approved or under review, so no field may be
        // edited or resubmitted.
        if (!messageHint.isEmpty()) {
            ToastUtils.showShort(messageHint);
            return;
        }
        switch (id) {
            case R.id.auth_iv_head:
                Daguerre.with(mAct).maxSelectable(1)
                        .mimeType(Daguerre.MIME_TYPE_IMAGE).setImageLoader(new ImageLoader() {
                    @Override
                    public void loadImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl) {
                        GlideApp.with(context).load(url).into(imageView);
                    }

                    @Override
                    public void loadPreviewImage(Context context, ImageView imageView, String url, boolean requestOriginImage, boolean isGifUrl) {
                        GlideApp.with(context).load(url).into(imageView);
                    }

                    @Override
                    public void loadAlbumImage(Context context, ImageView imageView, String url) {
                        GlideApp.with(context).load(url).into(imageView);
                    }
                }).launch(1);
                break;
            case R.id.auth_ml_hospital: //医院
                new InputDialog(mAct).setTitle("请输入您的医疗机构").setEditHint("医疗机构")
                        .setValue(mAuthMlHospital.getValue())
                        .setCallBack(value -> mAuthMlHospital.setValue(value)).show();
                break;
            case R.id.auth_ml_location: //地区
                new CityPicker(mAct).setSelectProvince(provinceModel).setSelectCity(cityModel)
                        .setmListener((province, city) -> {
                    provinceId = province.getId();
                    cityId = city.getId();
                    mAuthMlLocation.setValue(province.getName() + "-" + city.getName());
                }).show();
                break;
            case R.id.auth_ml_title: //职称
                List<String> strings = Arrays.asList(titleArr);
                // Preselects the current title in the list, falling back to the first entry when
                // the row text is not among the resource titles.
                int checkIndex = strings.indexOf(mAuthMlTitle.getValue());
                if (checkIndex < 0) {
                    checkIndex = 0;
                }
                new MaterialDialog.Builder(this).title("职称").items(titleArr)
                        .itemsCallbackSingleChoice(checkIndex, (dialog, itemView, which, text) -> {
                            mAuthMlTitle.setValue(text.toString());
                            // Returning true accepts the choice, so the row updates as soon as an
                            // item is tapped.
                            return true;
                        })
                        .negativeText("取消").positiveText("确定").show();
                break;
            case R.id.auth_tv_name: //姓名
                new InputDialog(mAct).setTitle("请输入您的姓名").setEditHint("姓名")
                        .setValue(mAuthTvName.getText().toString())
                        .setCallBack(value -> mAuthTvName.setText(value)).show();
                break;
            case R.id.auth_tv_confirm: //提交
                String name = mAuthTvName.getText().toString();
                String location = mAuthMlLocation.getValue();
                String hospital = mAuthMlHospital.getValue();
                String title = mAuthMlTitle.getValue();

                if (StringUtils.isEmpty(name)) {
                    ToastUtils.showShort(R.string.name_empty);
                    return;
                }
                // Only Latin letters and CJK ideographs are allowed: no spaces, digits or
                // punctuation.
                if (!RegexUtils.isMatch("^[A-Za-z\\u4e00-\\u9fa5]+$", name)) {
                    ToastUtils.showShort(R.string.name_error);
                    return;
                }

                if (StringUtils.isEmpty(location)) {
                    ToastUtils.showShort(R.string.location_empty);
                    return;
                }
                if (StringUtils.isEmpty(hospital)) {
                    ToastUtils.showShort(R.string.hospital_empty);
                    return;
                }
                if (StringUtils.isEmpty(title)) {
                    ToastUtils.showShort(R.string.title_empty);
                    return;
                }

                // A list holding only the placeholder counts as having no photos.
                if (mDatas.isEmpty() || (mDatas.size() == 1 && mDatas.contains(new ImageUIModel("")))) {
                    ToastUtils.showShort(R.string.auth_images_empty);
                    return;
                }
                // Must run before the subscription below, since it builds imageObservable and
                // refills uploadImages.
                uploadImage();

                imageObservable.doOnSubscribe(disposable -> showLoading()).subscribe(new StdpObservable<StdpResponse>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(StdpResponse response) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any single failed upload fails the whole merged stream, so the form is
                        // not sent.
                        ToastUtils.showShort("上传失败，请重试");
                        dismissLoading();
                    }

                    // Runs once every photo upload has finished, so uploadImages is complete when
                    // the form is built.
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        String url = Api.POST_AUTHENTICATION;
                        HttpParams params = new HttpParams();
                        params.put("name", name);
                        params.put("province", provinceId);
                        params.put("city", cityId);
                        params.put("hospital", hospital);
                        params.put("title", title);
                        // Certificates are sent as indexed fields; the order follows uploadImages,
                        // where photos already on the server come first and new uploads follow in
                        // the order they finished.
                        for (int i = 0; i < uploadImages.size(); i++) {
                            params.put("certificates[" + i + "]", uploadImages.get(i));
                        }

                        Observable<StdpResponse<HashMap<String, Object>>> updateObser;
                        if (auth_id <= 0)
                            updateObser = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
                            }, url, params);
                        else {
                            updateObser = ServerApi.putData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
                            }, url, params);
                        }

                        // The server message is shown as a toast before the payload is passed on.
                        updateObser.subscribeOn(Schedulers.io()).map(stdpResponse -> {
                            ToastUtils.showShort(stdpResponse.message);
                            return stdpResponse.data;
                        }).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new StdpObservable<HashMap<String, Object>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        super.onSubscribe(d);
                                        addDisposable(d);
                                    }

                                    @Override
                                    public void onNext(HashMap<String, Object> hashMapStdpResponse) {
                                        super.onNext(hashMapStdpResponse);
                                        if (hashMapStdpResponse != null) {
                                            String id = hashMapStdpResponse.get("id") + "";
                                            // A number in an untyped Gson map is parsed as a
                                            // Double, so e.g. 12 arrives as "12.0" and is cut back
                                            // to "12" before parsing.
                                            auth_id = Integer.parseInt(id.replace(".0", ""));
                                            // After a successful submit the cached status is set
                                            // to 3, the same code the server uses for a pending
                                            // review.
                                            SPUtils.init(mAct, "user").put("status", 3);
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
                                        // The activity closes only on completion; an error keeps
                                        // it open so the user can retry.
                                        ActivityUtils.finishActivity(mAct);
                                    }
                                });

                    }
                });


                break;
        }
    }

    /**
     * Final certificate URLs in send order, filled by uploadImage and the merged upload stream and
     * read when the form is built.
     */
    ArrayList<String> uploadImages = new ArrayList<>();

    /**
     * Splits the grid entries into URLs already on the server, which are kept as they are, and
     * local files, which each get their own upload merged into imageObservable.
     */
    private void uploadImage() {
        uploadImages.clear();
        imageObservable = null;
        for (int i = 0; i < mDatas.size(); i++) {
            ImageUIModel imageUIModel = mDatas.get(i);
            // Skips the placeholder and any other entry with an empty URL.
            if (imageUIModel.getOriginal_url().isEmpty()) {
                continue;
            }

            // Only an entry that is already a URL on the host server skips the upload; anything
            // else is treated as a local file path.
            if (!imageUIModel.getOriginal_url().startsWith(Api.HOST)) {
                HttpParams httpParams = new HttpParams();
                httpParams.put("file", new File(imageUIModel.getOriginal_url()));
                Observable<StdpResponse<HashMap<String, Object>>> uploadImgObser = ServerApi.postData(new TypeToken<StdpResponse<HashMap<String, Object>>>() {
                }, Api.POST_IMAGE, httpParams);
                Observable<StdpResponse<HashMap<String, Object>>> nextImage = uploadImgObser
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(hashMapStdpResponse -> {
                            HashMap<String, Object> data = hashMapStdpResponse.data;
                            uploadImages.add(data.get("url") + "");
                        });
                if (imageObservable == null) {
                    imageObservable = nextImage;
                } else {
                    imageObservable = imageObservable.mergeWith(nextImage);
                }
            } else {
                uploadImages.add(imageUIModel.getOriginal_url());
            }
        }
        // All images already on the server: nothing to upload, complete right away
        if (imageObservable == null) {
            imageObservable = Observable.empty();
        }
    }
}
