package com.yilan.sdk.ui.configs;

import android.content.Context;

import com.yilan.sdk.entity.MediaInfo;

/**
 * Stand-in for the little-video SDK's share callback (not served).
 */
public interface ShareCallback {

    void onShare(Context context, MediaInfo mediaInfo);
}
