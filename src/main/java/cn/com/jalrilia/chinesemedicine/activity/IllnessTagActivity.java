/*
 * Lets the user pick up to six disease tags from a server list and hands the picks back through
 * EventBus. The main grid shows every fetched tag in tags, while savedTags holds the picks and
 * feeds a second grid inside a header view, which also holds the search box and the hint text. A
 * sticky TagModelEvent of type 1 can seed savedTags; getTags then fetches tags by name,
 * handleResponse marks the seeded ones as selected, and clicks move tags between the two lists.
 * The confirm button posts the picks as a type 0 event and closes the screen.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import cn.com.jalrilia.chinesemedicine.constant.StdpEvent;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.chinesemedicine.model.StdpSection;
import cn.com.jalrilia.chinesemedicine.model.patient.TagModel;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 病种标签
 */

public class IllnessTagActivity extends StdpActvity implements View.OnClickListener {

    private EditText mIllnessTagTvSearch;
    private RecyclerView mIllnessTagRvList;
    private View mHeader;
    private TextView mIllnessTagHint;
    private LinearLayout mIllnessTagLlSaved;
    private RecyclerView mIllnessTagRvSavedList;
    /**
     * Tags shown in the main grid; because the adapter has a header view, the tag at index i sits
     * at adapter position i + 1.
     */
    private ArrayList<StdpSection<TagModel>> tags=new ArrayList<>();
    /**
     * Selected tags, capped at six by the click handler; when a pick matches a fetched tag both
     * lists hold the same object, so its select flag shows in both grids.
     */
    private ArrayList<StdpSection<TagModel>> savedTags=new ArrayList<>();
    private MedicalTagAdapter adapter =null;
    private MedicalSavedTagAdapter savedTagAdapter=null;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_illness_tag;
    }

    @Override
    protected String setTitle() {
        return "病种标签";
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
        // With picks present the back arrow asks for confirmation before leaving, otherwise it
        // leaves at once; picks seeded by the incoming event also count, so the dialog appears
        // even when nothing was changed here.
        mLeftIv.setOnClickListener(view -> {
            if(!savedTags.isEmpty()){
                new MaterialDialog.Builder(mAct)
                        .content("是否放弃保存标签")
                        .positiveText("确定")
                        .onPositive(((dialog, which) -> onBackPressedSupport()))
                        .negativeText("取消")
                        .show();
            }else{
                onBackPressedSupport();
            }
        });
        adapter = new MedicalTagAdapter(tags);
        savedTagAdapter = new MedicalSavedTagAdapter(savedTags);
        GridLayoutManager manager=new GridLayoutManager(this,3);
        // Click positions index tags directly, while the notify calls add one to skip the header
        // view.
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            StdpSection<TagModel> section = tags.get(position);
            // A tag already marked as selected is not added again; only a toast is shown.
            if (section.t.isSelect()) {
                ToastUtils.showShort("已添加过相同");
            } else {
                // The check runs before adding, so with six picks (6 > 5) a seventh is refused.
                if (savedTags.size() > 5) {
                    ToastUtils.showShort("最多只能添加6个标签");
                    return;
                }else{
                    // The first pick reveals the saved panel in the header and switches the hint
                    // to the selected-tags caption.
                    if(mIllnessTagLlSaved.getVisibility()!=View.VISIBLE){
                        mIllnessTagLlSaved.setVisibility(View.VISIBLE);
                        mIllnessTagHint.setText("已选择的标签");
                    }
                }
                // The same section object goes into savedTags, so deleting it later finds it again
                // in tags through indexOf.
                section.t.setSelect(true);
                adapter.notifyItemChanged(position+1);
                savedTags.add(section);
                savedTagAdapter.notifyItemInserted(savedTags.size()-1);
            }
        });
        // Removing a pick clears its selected flag in the main grid only when that tag is still
        // listed there; after a new search it may not be, and index is then -1.
        savedTagAdapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> {
            if(view.getId() == R.id.del_tag){
                StdpSection<TagModel> remove = savedTags.remove(position);
                int index = tags.indexOf(remove);
                if(index>=0){
                    tags.get(index).t.setSelect(false);
                    adapter.notifyItemChanged(index+1);
                }
                savedTagAdapter.notifyItemRemoved(position);
                // Removing the last pick hides the panel again and restores the choose-tags
                // caption.
                if(savedTags.size()==0){
                    if(mIllnessTagLlSaved.getVisibility()==View.VISIBLE){
                        mIllnessTagLlSaved.setVisibility(View.GONE);
                        mIllnessTagHint.setText("选择病种标签");
                    }
                }
            }
        });
        mIllnessTagRvSavedList.setLayoutManager(new GridLayoutManager(this,3));
        mIllnessTagRvSavedList.setAdapter(savedTagAdapter);
        // The header holds the search box and the saved grid, which shifts every data row by one
        // adapter position.
        adapter.addHeaderView(mHeader);
        mIllnessTagRvList.setLayoutManager(manager);
        mIllnessTagRvList.setAdapter(adapter);
        // savedTags is non-empty here only if the sticky event arrived before this runs; the panel
        // is then shown straight away.
        if(!savedTags.isEmpty()){
            mIllnessTagLlSaved.setVisibility(View.VISIBLE);
            mIllnessTagHint.setText("已选择的标签");
        }
        // On the search action the old rows are announced as removed from adapter position 1, past
        // the header, before tags is cleared, so the counts still match; the new results are
        // appended by handleResponse.
        mIllnessTagTvSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                String keyword = textView.getText().toString();
                adapter.notifyItemRangeRemoved(1,tags.size());
                tags.clear();

                getTags(keyword);

            }
            // Returning false leaves the editor action to the default handling as well.
            return false;
        });
        // The first load sends an empty name.
        getTags("");
    }

    /**
     * Builds the request with per_page=1000 and the URL-encoded name, shows loading on subscribe,
     * unwraps the response data and passes it to handleResponse on the main thread. Loading is
     * dismissed on error or completion, and the subscription is registered with addDisposable.
     */
    private void getTags(String name) {
        String url=Api.GET_TAGS + "?per_page=1000&"+"name="+Uri.encode(name);
        ServerApi.getData(new TypeToken<StdpResponse<ArrayList<TagModel>>>() {},url,null)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading())
                .map(tagModelStdpResponse -> tagModelStdpResponse.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<ArrayList<TagModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ArrayList<TagModel> tagModels) {
                        super.onNext(tagModels);
                        handleResponse(tagModels);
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
     * Sticky subscription, so an event posted before this screen existed is still delivered, on
     * the main thread.
     */
    @Subscribe(threadMode= ThreadMode.MAIN,sticky = true)
    public void onEventMain(StdpEvent.TagModelEvent event) {
        LogUtils.d(getClass().getName()+"------onEventMain");
        // Only type 1 events with a non-empty list seed the picks; each TagModel is wrapped in a
        // new section, so matching against fetched tags later relies on equals, not identity.
        if(event!=null&&event.type==1&&event.tagModels!=null&&!event.tagModels.isEmpty()){
            for (TagModel model: event.tagModels) {
                savedTags.add(new StdpSection<>(model));
            }
            // The sticky event is removed once used so it is not delivered again to a later
            // subscriber.
            EventBus.getDefault().removeStickyEvent(StdpEvent.TagModelEvent.class);
        }
    }

    /**
     * Wraps the fetched tags in sections, swaps in the matching picked sections, then appends them
     * after any rows already shown; a null list only shows a no-data toast.
     */
    private void handleResponse(ArrayList<TagModel> tagModels) {
        if(tagModels!=null){
            ArrayList<StdpSection<TagModel>> list=new ArrayList<>();
            for (TagModel model: tagModels) {
                list.add(new StdpSection<>(model));
            }
            // indexOf matches through StdpSection equals; a found pick is marked selected and
            // replaces the fresh section, so both grids share one object.
            for (StdpSection<TagModel> model: savedTags) {
                int indexOf = list.indexOf(model);
                if(indexOf>=0){
                    model.t.setSelect(true);
                    list.set(indexOf,model);
                }
            }
            // The insert range starts after the old rows plus the header: with 0 old rows and 10
            // new ones, positions 1 to 10 are announced.
            int itemCount = tags.size();
            tags.addAll(list);
            adapter.notifyItemRangeInserted(itemCount+1,list.size());
        }else{
            ToastUtils.showShort("未查询到数据");
        }

    }

    /**
     * Inflates the header with no parent and finds the search box, hint, panel and saved grid
     * inside it, while the main grid comes from the activity layout; onAfterView uses all of
     * these, so they must be set first. The toolbar right button becomes the confirm button,
     * routed to onClick.
     */
    @Override
    @SuppressLint("InflateParams")
    protected void initView() {
        //头布局
        mHeader = LayoutInflater.from(this).inflate(R.layout.layout_illness_header, null, false);
        mIllnessTagTvSearch =  mHeader.findViewById(R.id.illness_tag_tv_search);
        mIllnessTagHint =  mHeader.findViewById(R.id.illness_tag_hint);
        mIllnessTagLlSaved =  mHeader.findViewById(R.id.illness_tag_ll_saved);
        mIllnessTagRvSavedList =  mHeader.findViewById(R.id.illness_tag_rv_saved_list);
        mIllnessTagRvList = findViewById(R.id.illness_tag_rv_list);
        mRightIv.setText("确定");
        mRightIv.setTextColor(getResources().getColor(R.color.positive_color));
        mRightIv.setOnClickListener(this);
    }

    /**
     * Unwraps the picks into TagModels in their current order, posts them as a non-sticky type 0
     * event and closes the screen.
     */
    protected void save(){
        StdpEvent.TagModelEvent event=new StdpEvent.TagModelEvent();
        ArrayList<TagModel> list=new ArrayList<>();
        for (StdpSection<TagModel> section:savedTags) {
            list.add(section.t);
        }
        event.tagModels=list;
        event.type=0;
        EventBus.getDefault().post(event);
        ActivityUtils.finishActivity(this);
    }

    @Override
    public void onClick(View view) {
      // Only the toolbar right button is handled; it saves and closes.
      switch (view.getId()){
          case R.id.toolbar_right_iv:
              save();
              break;
          default:
              break;
      }
    }

}
