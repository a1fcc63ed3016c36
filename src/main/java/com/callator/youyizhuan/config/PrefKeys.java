/*
 * Constant key names for values kept in preferences, so that writers and readers such as
 * CacheUtil.clear and MainActivity use one spelling.
 */
package com.callator.youyizhuan.config;

/**
 * Keys of the values the app keeps in its preferences.
 */
public class PrefKeys {

    public static final String permissionAsked = "permissionAsked";

    public static final String loginToken = "loginToken";

    public static final String emulatorId = "emulatorId";

    public static final String WELCOME_CONFIG = "welcomeConfig";

    public static final String WATCH_TIMES = "watchTimes";

    public static final String SERVER_TIME = "serverTime";
}
