/*
 * Shows a web page whose URL and title come from the intent extras under "url" and "title";
 * ZiPingActivity is one caller that fills both.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.os.Bundle;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.widget.MJWebView;

public class WebViewActivity extends StdpActvity {

    private MJWebView mWebviewWvContent;
    private   String url ;
    private String title;

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {
        Bundle bundle = getIntent().getExtras();
        // A missing extras bundle throws here; a missing key gives null.
        url  = bundle.getString("url");
        title = bundle.getString("title");
        // The title comes from the extra and is written straight to the inherited mTitleTv, while
        // setTitle returns null.
        mTitleTv.setText(title);
        mWebviewWvContent.loadUrl(url);
    }

    @Override
    protected void initView() {
        mWebviewWvContent = (MJWebView) findViewById(R.id.webview_wv_content);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected String setTitle() {
        return null;
    }
}
