/*
 * Shows a web page from the intent's url in a screen that does not close on taps outside it. The
 * web view is made 347 dp tall when the url contains type=2. Before the page has loaded, a back
 * press closes the screen; after that, it calls the page's wapClickBack script. exit releases the
 * view and finishes the screen, with no enter animation for the screen shown next.
 */
package com.callator.youyizhuan.video.yl;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.fc.tjlib.base.ScreenAdapter;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.web.ViewWeb;

public class DialogWebActivity extends BaseActivity {

    private ViewWeb webView;

    private String url;

    @Override
    public void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_dialog_web);

        webView = findViewById(R.id.webView);
        // url is set in hasLayout, which must have run first; YLActivity builds urls that end in
        // type=1 or type=2.
        if (url.contains("type=2")) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            lp.height = ScreenAdapter.dpToPx(347.0F);
        }
    }

    @Override
    public boolean hasLayout() {
        url = getIntent().getStringExtra("url");
        // An empty or missing url reports that there is no layout.
        return !TextUtils.isEmpty(url);
    }

    @Override
    public void initView() {
        webView.initWebView();
        setFinishOnTouchOutside(false);
        webView.loadPage(this, url);
    }

    /**
     * Only closes the page, through exit.
     */
    public void closePage() {

        exit();
    }

    @Override
    public void onBackPressed() {
        // Until the page has loaded, no script can handle back, so the press just closes the
        // screen.
        if (null != webView && !webView.isPageLoaded()) {
            closePage();
        } else {
            if (!isLoading())
                webView.callJs("wapClickBack", null);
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
    protected void onResume() {
        super.onResume();
        if (null != webView) {
            webView.callJs("wapAtyResume", null);
        }
    }

    @Override
    public void exit() {
        webView.release();
        finish();
        // The 0 means no enter animation for the next screen, while anim_hold runs on this one as
        // it leaves.
        overridePendingTransition(0, R.anim.anim_hold);
    }

}
