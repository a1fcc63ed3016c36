package com.yilan.sdk.common;

import android.app.Application;

/**
 * Stand-in for the little-video SDK's setup (not served): keeps the application; the player
 * plays only once it is built.
 */
public class YLInit {

    private static final YLInit instance = new YLInit();

    private Application application;
    private boolean built;

    public static YLInit getInstance() {
        return instance;
    }

    public YLInit setApplication(Application application) {
        this.application = application;
        return this;
    }

    public void build() {
        built = application != null;
    }

    public boolean isBuilt() {
        return built;
    }
}
