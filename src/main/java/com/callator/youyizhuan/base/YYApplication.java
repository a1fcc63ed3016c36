/*
 * Application entry that sets up the app's libraries and tracks whether any activity is in the
 * foreground. attachBaseContext initializes JLibrary first. onCreate then stores the singleton,
 * runs initSdks and registers lifecycle callbacks that keep startedCount and foregroundState.
 * initSdks sets the base URL and LibInitializer in every process, but does the HTTP, analytics, X5
 * and SdkInit setup only in the main process. X5 starts on a pool thread and reports its outcome
 * both in x5InitState and as an EventCenter post.
 */
package com.callator.youyizhuan.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import common.core.lib.event.EventCenter;
import common.core.lib.http.HttpHelper;
import core.common.lib.net.config.HttpConfig;
import common.core.lib.log.LogUtil;
import core.lib.common.thread.ThreadPoolManager;

import com.bun.miitmdid.core.JLibrary;
import com.fc.tjlib.base.LibInitializer;
import com.fc.tjlib.base.ScreenAdapter;
import com.fc.tjlib.common.MetaDataUtil;
import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.sdk.SdkInit;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.List;

public class YYApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static YYApplication instance;

    public static YYApplication getInstance() {
        return instance;
    }

    /**
     * This holds only 1 or 0. Any resume sets 1, and a stop or destroy sets 0 once no activity is
     * started, so a page that stops after the next one resumed leaves it at 1.
     */
    private int foregroundState; // 1：有Activity处于前台，0：没有

    /**
     * Started-but-not-stopped activities. For example, A starts (1) and B starts (2); A stopping
     * (1) leaves the foreground state alone, and B stopping (0) sets it to 0.
     */
    private int startedCount;

    /**
     * Stays -1 until X5's onViewInitFinished fires, then becomes 1 if the X5 core loaded and 0 if
     * not.
     */
    private int x5InitState = -1;

    private void initSdks() {
        // Must be set before the HTTP config below, because the login URL is built from it.
        ApiConfig.baseUrl = "https://api.service.example/android/";

        LibInitializer.init(this);

        // Other processes of the app stop after LibInitializer and set up nothing else here.
        if (isMainProcess()) {//只在主进程里初始化所有该类已定义好的组件
            // Obtains the EventCenter singleton here, before the X5 callback may post to it.
            EventCenter.getInstance();

            // 初始化网络组件
            HttpConfig.Builder builder = new HttpConfig.Builder(getApplicationContext());
            builder.setLoginUrl(ApiConfig.baseUrl + "login");
            builder.setMode(0);
            HttpHelper.init(builder.build());

            AppConfig.umengAppKey = MetaDataUtil.getString("UMENG_APPKEY");
            AppConfig.channel = WalleChannelReader.getChannel(getApplicationContext());
            // A missing channel, or one not starting with "from", is replaced by the fixed
            // default. For example, "" and "abc" become "from110", while "from7" is kept.
            if (TextUtils.isEmpty(AppConfig.channel) || !AppConfig.channel.startsWith("from")) {
                AppConfig.channel = "from110";
            }
            UMConfigure.init(getApplicationContext(), AppConfig.umengAppKey, AppConfig.channel, UMConfigure.DEVICE_TYPE_PHONE, null);

            //设置页面采集模式
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

            // X5 setup runs on the shared executor so onCreate does not wait for it.
            ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    initX5();
                }
            });

            // instance is already non-null here, because onCreate assigns it before calling
            // initSdks.
            SdkInit.initGdt(instance);
            SdkInit.initYiLan(instance);
        }
    }

    private void initX5() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", false);
        QbSdk.initTbsSettings(map);

        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                LogUtil.info("x5 onCoreInitFinished()");
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                LogUtil.info("x5 onViewInitFinished : " + isX5Core);
                if (isX5Core) {
                    // The first int argument of event 14 matches the value stored in x5InitState,
                    // 1 here and 0 in the other branch.
                    EventCenter.getInstance().post(14, 1, 0, null);
                    x5InitState = 1;
                } else {
                    EventCenter.getInstance().post(14, 0, 0, null);
                    x5InitState = 0;
                }
            }
        });
    }

    /**
     * 判断是否在主进程
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // Returns true only if a running process has this pid and also has the package name as its
        // process name.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Exceptions from JLibrary.InitEntry are printed and swallowed, so application startup
        // continues.
        try {
            JLibrary.InitEntry(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        ScreenAdapter.adaptDensity(resources, 375);
        return resources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("tag", "YYApplication onCreate()");
        // Assigned before initSdks, which hands instance to the SdkInit calls.
        instance = this;

        initSdks();

        //监测退到后台
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                foregroundState = 1;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedCount == 0) {
                    foregroundState = 0;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // An activity destroyed while none is started sets the state to 0 again.
                if (startedCount == 0) {
                    foregroundState = 0;
                }
            }
        });
    }

    /**
     * Returns -1, 0 or 1, as described for x5InitState.
     */
    public int getX5InitState() {
        return x5InitState;
    }

    public int getForegroundState() {
        return foregroundState;
    }
}
