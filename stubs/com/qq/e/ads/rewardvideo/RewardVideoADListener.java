package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the reward-video ad SDK's listener (not served).
 */
public interface RewardVideoADListener {

    /**
     * This has fewer callbacks than GDT's listener, which also has onVideoCached, onADExpose,
     * onADClick and onVideoComplete.
     */
    void onADLoad();

    void onADShow();

    void onReward();

    void onADClose();

    void onError(AdError adError);
}
