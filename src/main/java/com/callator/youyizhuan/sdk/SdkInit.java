/*
 * Two static initializers, each handing the Application to one SDK. The ad SDK also gets the fixed
 * app id constant.
 */
package com.callator.youyizhuan.sdk;

import android.app.Application;

import com.qq.e.comm.managers.GDTADManager;
import com.yilan.sdk.common.YLInit;

/**
 * Sets up the reward-video ad SDK and the little-video SDK with the application.
 */
public class SdkInit {

    // The app's id on the ad platform.
    private static final String GDT_APP_ID = "youyizhuan_gdt_appid";

    public static void initGdt(Application app) {
        GDTADManager.getInstance().initWith(app, GDT_APP_ID);
    }

    public static void initYiLan(Application app) {
        YLInit.getInstance().setApplication(app).build();
    }
}
