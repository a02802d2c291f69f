/*
 * Sets up a WebView at construction for every constructor path. It turns on JavaScript, uses utf-8
 * as the default text encoding and the normal layout algorithm. It installs a client that loads
 * each requested URL in this same view.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MJWebView extends WebView {


    private WebSettings mSettings;

    public MJWebView(Context context) {
        this(context, null);
    }

    public MJWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MJWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All three constructors end here, so each instance is configured before use.
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        mSettings = getSettings();
        mSettings.setJavaScriptEnabled(true);

        mSettings.setDefaultTextEncodingName("utf-8");//设置字符编码
        mSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL and then returning true keeps link navigation inside this view
                // instead of handing it to the system.
                webView.loadUrl(url);
                return true;
            }
        });

    }




}
