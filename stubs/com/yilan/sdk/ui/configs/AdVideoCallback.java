package com.yilan.sdk.ui.configs;

import com.yilan.sdk.ui.ad.entity.AdEntity;

/**
 * Stand-in for the little-video SDK's in-feed ad callback (not served).
 */
public interface AdVideoCallback {

    void onVideoAdStartPlay(AdEntity adEntity);

    void onVideoAdContinuePlay(AdEntity adEntity);

    void onVideoAdPaused(AdEntity adEntity);

    void onVideoAdComplete(AdEntity adEntity);

    void onVideoError(int i, AdEntity adEntity);

    void onVideoLoad(AdEntity adEntity);
}
