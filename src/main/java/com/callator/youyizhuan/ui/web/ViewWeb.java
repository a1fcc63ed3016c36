/*
 * Wraps a bridge-enabled web view inside this layout and ties it to one host activity. initWebView
 * must run first, since it creates the web view and the JS bridge that loadPage and callJs use.
 * The first loadPage hands the activity to the bridge and sets up the file chooser, the page-event
 * client and the long-press listener. Page start and finish flip pageLoaded and are reported to
 * the activity. The host must pass its results to onActivityResult so a chosen file reaches the
 * page, and after release, callJs and reload do nothing.
 */
package com.callator.youyizhuan.ui.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.callator.youyizhuan.base.BaseActivity;
import com.jsbridge.TbsBridgeWebView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * Hosts the app's web page: the bridge web view, its JS handlers, the page's file chooser and its
 * page events.
 */
public class ViewWeb extends FrameLayout {

    private TbsBridgeWebView webView;
    private WebJsBridge jsBridge;
    private FileChooser fileChooser;
    private BaseActivity activity;
    /**
     * Set false when a page starts and true when it finishes, so it reads false during every
     * navigation or reload and before the first page.
     */
    private boolean pageLoaded;

    public ViewWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initWebView() {
        webView = new TbsBridgeWebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        jsBridge = new WebJsBridge(webView);
    }

    /**
     * The first call binds the page to the activity; later calls only load the url.
     */
    public void loadPage(BaseActivity activity, String url) {
        // Only the first activity is kept; a later call with another activity still loads its url
        // but leaves events going to the first one.
        if (this.activity == null) {
            this.activity = activity;
            fileChooser = new FileChooser(activity);
            jsBridge.attach(activity, this);
            jsBridge.registerHandlers();
            webView.setWebViewClient(new TbsBridgeWebView.Client(webView) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Calling super first keeps the bridge client's own handling of each page
                    // event.
                    super.onPageStarted(view, url, favicon);
                    pageLoaded = false;
                    // The first argument tells the activity whether the page started (true) or
                    // finished (false).
                    ViewWeb.this.activity.onPageEvent(true, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    pageLoaded = true;
                    ViewWeb.this.activity.onPageEvent(false, url);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                    // The single-uri callback form; onShowFileChooser below takes the array form.
                    fileChooser.openFileChooser(callback);
                }

                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                    fileChooser.openFileChooserAboveL(callback);
                    // Returning true tells the web view that the callback has been taken and the
                    // file chooser will answer it.
                    return true;
                }
            });
            webView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The activity decides whether the pressed element is worth handling; its true
                    // consumes the long press.
                    return webView != null && ViewWeb.this.activity.handleHitTest(webView.getHitTestResult());
                }
            });
        }
        webView.loadUrl(url);
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void callJs(String name, String data) {
        if (webView != null) {
            jsBridge.callWeb(name, data);
        }
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Safe to call more than once.
     */
    public void release() {
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null until the first loadPage, so results that arrive earlier are dropped.
        if (fileChooser != null) {
            fileChooser.onActivityResult(requestCode, resultCode, data);
        }
    }
}
