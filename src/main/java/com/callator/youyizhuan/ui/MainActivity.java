/*
 * Drives the app's start. initData records the screen size and registers for events, and initView
 * starts the splash and the web view. onResume runs the permission check, and its granted callback
 * starts login. When login finishes, the welcome config is saved and the login URL is loaded; the
 * page then calls markWebLoaded, which hides the splash and may open the splash's link. Other
 * screens pass work back through AppConfig.wapBackAction, which is handled on resume, and event 15
 * restarts the login.
 */
package com.callator.youyizhuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.launch.ActivityUtil;
import com.callator.youyizhuan.launch.LoginManager;
import com.callator.youyizhuan.launch.WelcomeUtil;
import com.callator.youyizhuan.permission.PermissionDialog;
import com.callator.youyizhuan.ui.view.ViewWelcome;
import com.callator.youyizhuan.ui.web.ViewWeb;
import com.fc.tjlib.apploader.ApkLoader;
import com.tencent.smtt.sdk.QbSdk;

import common.core.lib.event.EventCallback;
import common.core.lib.event.EventCenter;
import common.core.lib.util.PrefsHelper;

/**
 * The launcher: splash, permission check, login, then the user's page.
 */
public class MainActivity extends BaseActivity implements EventCallback {

    private ViewWeb viewWeb;
    private ViewWelcome viewWelcome;
    /**
     * Created while the activity is constructed on the main thread, so hideWelcome runs there.
     */
    private Handler handler = new Handler();

    /**
     * Set until the permissions are checked, and again when the user is sent to the settings, so
     * the check runs when the user comes back.
     */
    private boolean checkPermission = true;

    /**
     * Posted by markWebLoaded. It hides the splash and may open the splash's jump link in
     * WebActivity.
     */
    private Runnable hideWelcome = new Runnable() {
        @Override
        public void run() {
            // Only a visible splash is hidden and can lead to the jump, so a repeated post doesn't
            // open the jump page twice.
            if (viewWelcome.getVisibility() != View.VISIBLE) {
                return;
            }
            viewWelcome.hide();
            tagLoginInfor.WelcomeJump jump = WelcomeUtil.getJump();
            // The jump opens only if the user tapped the splash and the saved config has a
            // non-empty JumpUrl.
            if (viewWelcome.isClicked() && jump != null && !TextUtils.isEmpty(jump.JumpUrl)) {
                Bundle args = new Bundle();
                args.putString("url", jump.JumpUrl);
                ActivityUtil.startActivity(MainActivity.this, WebActivity.class, args);
            }
        }
    };

    @Override
    public boolean hasLayout() {
        return true;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        viewWeb = findViewById(R.id.webView);
        viewWelcome = findViewById(R.id.viewWelcome);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stored in AppConfig for other screens, in pixels for the current orientation.
        AppConfig.screenWidth = metrics.widthPixels;
        AppConfig.screenHeight = metrics.heightPixels;
        EventCenter.getInstance().register(this);
        // The nonWifiDown preference defaults to true, so downloads over mobile data are allowed
        // unless it is turned off.
        ApkLoader.setWifiOnly(!PrefsHelper.getInstance().getBoolean("nonWifiDown", true));
    }

    @Override
    public void initView() {
        viewWelcome.playWelcomeAnimation();
        viewWeb.initWebView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browserOpened) {
            // back from the browser that a 10030 answer opened: the kept request is dropped and
            // the login starts again
            browserOpened = false;
            LoginManager.getInstance().cancelRequest();
            LoginManager.getInstance().start(this);
        } else if (checkPermission) {
            // Cleared before the dialog starts, so a resume while it is showing doesn't start a
            // second check.
            checkPermission = false;
            new PermissionDialog(this).checkPermission();
        }
        // a URL is loaded, anything else is a page action
        if (!TextUtils.isEmpty(AppConfig.wapBackAction)) {
            // A value starting with http, including https, is loaded as a page; any other value is
            // passed to callJs as a function name.
            if (AppConfig.wapBackAction.startsWith("http")) {
                viewWeb.loadPage(this, AppConfig.wapBackAction);
            } else {
                viewWeb.callJs(AppConfig.wapBackAction, null);
            }
            // Cleared so the action runs once rather than on every later resume.
            AppConfig.wapBackAction = null;
        }
    }

    @Override
    public void onPermissionSettingsOpened() {
        checkPermission = true;
    }

    @Override
    public void onPermissionGranted() {
        LoginManager.getInstance().start(this);
    }

    @Override
    public void onLoginFinished() {
        // Saves the splash config for the next start before loading the user's page.
        WelcomeUtil.saveConfig(AppConfig.loginInfo.WelcomePicConfig);
        viewWeb.loadPage(this, AppConfig.loginInfo.Url);
    }

    /**
     * The page says it loaded: the splash goes once its time is up.
     */
    public void markWebLoaded() {
        handler.removeCallbacks(hideWelcome);
        // Removing the pending hide and posting it again means the splash goes once WelcomeUtil's
        // remaining time has passed after the latest load report.
        handler.postDelayed(hideWelcome, WelcomeUtil.getRemainingTime());
    }

    /**
     * 15: natRestartApp (arg1 1: clear the web cache, arg2 1: clear the token), then log in again.
     */
    @Override
    public void onCallbackEvent(int what, int arg1, int arg2, Object obj) {
        // Other event numbers are ignored, and so is any event after finishing has begun.
        if (what != 15 || isFinishing()) {
            return;
        }
        if (arg1 == 1) {
            QbSdk.clearAllWebViewCache(getApplicationContext(), true);
        }
        if (arg2 == 1) {
            // An empty token replaces the saved one before the new login starts.
            PrefsHelper.getInstance().putString(PrefKeys.loginToken, "");
        }
        // The splash shows again while the new login runs.
        viewWelcome.playWelcomeAnimation();
        LoginManager.getInstance().start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes on to the web view, whatever the request code.
        viewWeb.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Before the page has loaded, back closes the app; after that it goes to the page.
        if (!viewWeb.isPageLoaded()) {
            exit();
        } else if (!isLoading()) {
            viewWeb.callJs("wapClickBack", null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending hide so it can't run against released views.
        handler.removeCallbacks(hideWelcome);
        viewWeb.release();
        EventCenter.getInstance().unregister(this);
    }

    @Override
    public void exit() {
        finish();
    }
}
