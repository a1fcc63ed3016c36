/*
 * Static fields that carry process-wide state between screens. Nothing here is saved, so in a new
 * process every value starts as null, zero or false.
 */
package com.callator.youyizhuan.config;

import com.callator.youyizhuan.data.model.tagLoginInfor;

/**
 * State shared across the app's screens for this process.
 */
public class AppConfig {

    public static String umengAppKey;

    public static String channel;

    /**
     * Set by LoginManager once the login answer is in; null until then.
     */
    public static tagLoginInfor loginInfo;

    public static boolean loggedIn;

    public static String deviceId;

    /**
     * Filled from the display metrics in MainActivity.initData; it is zero before that runs.
     */
    public static int screenWidth;

    public static int screenHeight;

    /**
     * Set when the user leaves YLActivity: a URL to load or a page action to call when the web
     * screen resumes.
     */
    public static String wapBackAction;
}
