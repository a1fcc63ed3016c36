package com.qq.e.comm.managers;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for the reward-video ad SDK's setup (not served): keeps the app id; ads load only
 * after it.
 */
public class GDTADManager {

    private static final GDTADManager instance = new GDTADManager();

    private Context context;
    private String appId;

    public static GDTADManager getInstance() {
        return instance;
    }

    public boolean initWith(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        return isInitialized();
    }

    public boolean isInitialized() {
        return context != null && !TextUtils.isEmpty(appId);
    }
}
