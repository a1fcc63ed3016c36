/*
 * Base for the app's activities. onCreate runs the subclass's BaseView hooks (hasLayout, initData,
 * initView) with a white status bar, and registers the activity in ActivityStack unless
 * shouldSkipStack says otherwise; onDestroy removes it again. A JsBridgeHandler or WebViewHelper
 * is made the first time share, handleHitTest or savePicture needs one and is kept after that.
 * onResume and onActivityResult forward only to a bridge handler that already exists. A
 * LoadingOverlay, created last in onCreate, backs showLoading and dismissLoading, while the empty
 * hooks are left for subclasses to override.
 */
package com.callator.youyizhuan.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fc.tjlib.base.ScreenAdapter;
import com.jsbridge.CallBackFunction;
import com.callator.youyizhuan.ui.view.LoadingOverlay;
import com.callator.youyizhuan.ui.web.JsBridgeHandler;
import com.callator.youyizhuan.ui.web.WebViewHelper;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements BaseView {

    /**
     * Null until the end of onCreate; showLoading and dismissLoading do nothing while it is null.
     */
    private LoadingOverlay loadingOverlay;

    /**
     * Created on the first handleHitTest or savePicture call and reused for the rest of the
     * activity's life.
     */
    private WebViewHelper webHelper;

    /**
     * Created by the first share call; until then onResume and onActivityResult have nothing to
     * forward to.
     */
    private JsBridgeHandler jsBridgeHandler;

    /**
     * Not read or written in this class; left for subclasses and other callers.
     */
    public boolean browserOpened;

    /**
     * On Android 6.0 and later this lets the window draw its own status bar background, which
     * setStatusBarColor then fills; on older versions nothing changes.
     */
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0以上执行
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.setStatusBarColor(color);
            // A light bar gets the light-status-bar flag (dark icons); any other color sets
            // SYSTEM_UI_FLAG_VISIBLE, which replaces every visibility flag set earlier.
            if (isLightColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    public void dismissLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.hide();
        }
    }

    public boolean isLoading() {
        if (loadingOverlay != null) {
            return loadingOverlay.isDismissible();
        }
        return false;
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Every lookup passes the resources through ScreenAdapter.adaptDensity with 375 before
        // returning them.
        ScreenAdapter.adaptDensity(resources, 375);
        return resources;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (jsBridgeHandler != null) {
            jsBridgeHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When hasLayout returns false, status bar setup, initData and initView are skipped, but
        // the activity is still pushed onto the stack and still gets an overlay.
        if (hasLayout()) {
            setTransparentStatusBar();
            // initData runs before initView. The overlay is created after both, so showLoading
            // calls in them do nothing.
            initData(savedInstanceState);
            // #ffffff passes isLightColor, so the bar turns white with the light-status-bar flag
            // set.
            setStatusBarColor(Color.parseColor("#ffffff"));
            initView();
        }
        // shouldSkipStack is read again in onDestroy, so an override must return the same value
        // both times or the activity stays in ActivityStack.
        if (!shouldSkipStack()) {
            ActivityStack.pushActivity(this);
        }
        loadingOverlay = new LoadingOverlay(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!shouldSkipStack()) {
            ActivityStack.popActivity(this);
        }
    }

    public void onLoginFinished() {
    }

    public boolean shouldSkipStack() {
        return false;
    }

    public void onPageEvent(boolean isStart, String url) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (jsBridgeHandler != null) {
            jsBridgeHandler.onResume();
        }
    }

    public void share(JSONObject params, CallBackFunction handler) {
        if (jsBridgeHandler == null) {
            jsBridgeHandler = new JsBridgeHandler(this);
        }
        jsBridgeHandler.handle(params, handler);
    }

    public void showLoading(boolean touchBlocked, boolean dismissible) {
        if (loadingOverlay != null) {
            loadingOverlay.show(touchBlocked, dismissible);
        }
    }

    public boolean handleHitTest(WebView.HitTestResult result) {
        if (webHelper == null) {
            webHelper = new WebViewHelper(this);
        }
        return webHelper.handleHitTest(result);
    }

    public void savePicture(String url) {
        if (webHelper == null) {
            webHelper = new WebViewHelper(this);
        }
        webHelper.savePicture(url);
    }

    /**
     * Alpha is ignored. For 0xFFCCDDEE, blue 0xEE, green 0xDD and red 0xCC are each at least 0xBB
     * (187), so it counts as light; 0xFFBAFFFF fails because red is 0xBA.
     */
    public static boolean isLightColor(int color) {
        return ((color & 0xFF) >= 0xBB) && (((color & 0xFF00) >> 8) >= 0xBB) && (((color & 0xFF0000) >> 16) >= 0xBB);
    }

    public void onPermissionGranted() {
    }

    public void onPermissionSettingsOpened() {
    }

}
