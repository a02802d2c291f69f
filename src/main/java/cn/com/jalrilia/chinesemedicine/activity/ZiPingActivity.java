/*
 * Lists four named questionnaires and opens the chosen one's preview page in WebViewActivity.
 * onAfterView fills the list of titles and attaches a ZiPingAdapter with a vertical
 * LinearLayoutManager and an inset grey divider. It also registers an item click handler. The
 * handler maps the tapped position to a questionnaire type and passes the title and the built URL
 * in a Bundle.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.ZiPingAdapter;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.libray.utils.ActivityUtils;
import cn.com.jalrilia.libray.utils.AutoUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ZiPingActivity extends StdpActvity {
    /**
     * The order of these titles must match the position cases in the click handler, because the
     * title and the URL are both picked by the same position.
     */
    private List<String> datas = new ArrayList<>();
    private ZiPingAdapter adapter;
    private RecyclerView mZipingRvContent;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        datas.add("前列腺");
        datas.add("抑郁症");
        datas.add("焦虑症");
        datas.add("失眠与精神衰弱");
        adapter = new ZiPingAdapter(datas);
        mZipingRvContent.setAdapter(adapter);
        mZipingRvContent.setLayoutManager(new LinearLayoutManager(this));
        // The divider's left inset is AutoUtils.getDisplayTextSize(30.0) cast to int; the right
        // inset is 0.
        int margin = (int) AutoUtils.getDisplayTextSize(30.0);
        mZipingRvContent.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .margin(margin,0)
                .color(Color.parseColor("#d9d9d9"))
                .build());

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Each tap gets a new Bundle holding the title from datas and the matching URL.
                Bundle bundle = new Bundle();
                String title = datas.get(position);
                bundle.putString("title",title);
                // With four items only positions 0 to 3 occur, e.g. tapping the second row,
                // position 1, sends Api.HOST +
                // "/questionnaire/preview?category=measure&type=depressed".
                switch (position){
                    case 0:{
                        bundle.putString("url",Api.HOST + "/questionnaire/preview?category=measure&type=prostatitis");
                        break;
                    }
                    case 1:{
                        bundle.putString("url",Api.HOST + "/questionnaire/preview?category=measure&type=depressed");
                        break;
                    }
                    case 2:{
                        bundle.putString("url",Api.HOST + "/questionnaire/preview?category=measure&type=anxiety");
                        break;
                    }
                    case 3:{
                        bundle.putString("url",Api.HOST + "/questionnaire/preview?category=measure&type=anhypnia");
                        break;
                    }
                }
                // WebViewActivity shows the title extra through mTitleTv and loads the url extra
                // in its web view.
                ActivityUtils.startActivity(bundle, WebViewActivity.class);
            }
        });
    }

    @Override
    protected void initView() {
       mZipingRvContent = (RecyclerView) findViewById(R.id.ziping_rv_content);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ziping;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return "自评量表";
    }
}
