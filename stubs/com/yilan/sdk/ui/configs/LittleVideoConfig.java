package com.yilan.sdk.ui.configs;

import com.yilan.sdk.player.UserCallback;

/**
 * Stand-in for the little-video SDK's feed config (not served): holds the ad and player callbacks
 * the feed reports to.
 */
public class LittleVideoConfig {

    private static final LittleVideoConfig instance = new LittleVideoConfig();

    private AdVideoCallback adVideoCallback;
    private UserCallback userCallback;

    public static LittleVideoConfig getInstance() {
        return instance;
    }

    public void setAdVideoCallback(AdVideoCallback callback) {
        adVideoCallback = callback;
    }

    public void setUserCallback(UserCallback callback) {
        userCallback = callback;
    }

    public UserCallback getUserCallback() {
        return userCallback;
    }
}
