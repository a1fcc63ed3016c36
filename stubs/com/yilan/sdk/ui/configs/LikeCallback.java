package com.yilan.sdk.ui.configs;

/**
 * Stand-in for the little-video SDK's like callback (not served).
 */
public interface LikeCallback {

    void onLike(String s, boolean b);
}
