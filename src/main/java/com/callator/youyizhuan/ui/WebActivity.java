/*
 * hasLayout reads the url extra and returns false when it is empty; otherwise initData and
 * initView build the web view and load the url. Lifecycle steps are passed on: resume calls the
 * page's wapAtyResume, results go to the view, and destroy or exit release it.
 */
package com.callator.youyizhuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.web.ViewWeb;

/**
 * Shows the page of the url extra full screen (natOpenNewWeb).
 */
public class WebActivity extends BaseActivity {

    /**
     * Can be null, so every use below checks it first.
     */
    private ViewWeb webView;

    private String url;

    @Override
    public boolean hasLayout() {
        // url is set here, before initView loads it.
        url = getIntent().getStringExtra("url");
        return !TextUtils.isEmpty(url);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webView);
    }

    @Override
    public void initView() {
        webView.initWebView();
        webView.loadPage(this, url);
    }

    @Override
    public void onBackPressed() {
        // As in DialogWebActivity: back closes until the page has loaded, then goes to the page.
        if (null == webView || !webView.isPageLoaded()) {
            exit();
        } else if (!isLoading()) {
            webView.callJs("wapClickBack", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != webView) {
            // Tells the page its screen is showing again, for example after returning from another
            // activity.
            webView.callJs("wapAtyResume", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != webView) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            webView.release();
        }
    }

    @Override
    public void exit() {
        if (null != webView) {
            webView.release();
        }
        finish();
    }
}
