/*
 * Loads and shows one reward-video ad per call, and reports the outcome to the page's callback
 * once the ad closes or fails. The singleton holds no state of its own. Each showVideo builds its
 * own ad and listener, so calls never share a reward flag.
 */
package com.callator.youyizhuan.reward;

import com.callator.youyizhuan.base.BaseActivity;
import com.jsbridge.CallBackFunction;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import common.core.lib.log.LogUtil;

import org.json.JSONObject;

/**
 * Shows a reward video for natShowGDTVideo and answers the page: {"result":1} when rewarded,
 * 0 when closed without the reward, -1 on an error.
 */
public class RewardVideoManager {

    private static RewardVideoManager instance;

    public static RewardVideoManager getInstance() {
        if (null == instance) {
            instance = new RewardVideoManager();
        }
        return instance;
    }

    /**
     * @param data the page's JSON, with the ad position id as posId
     */
    public void showVideo(final BaseActivity activity, final CallBackFunction callback, String data) {
        // Bad JSON leaves posId empty, but the ad is still requested; the page hears back only
        // through the listener.
        String posId = "";
        try {
            posId = new JSONObject(data).optString("posId");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // each request keeps its own ad and reward flag
        final RewardVideoAD[] rewardVideoAD = new RewardVideoAD[1];
        // The one-slot array lets the listener, which is created before the ad exists, reach the
        // ad so it can show it once loaded.
        rewardVideoAD[0] = new RewardVideoAD(activity, posId, new RewardVideoADListener() {
            private boolean rewarded;

            @Override
            public void onADLoad() {
                // The ad is shown as soon as it has loaded; the loadAD call below starts that
                // load.
                rewardVideoAD[0].showAD(activity);
            }

            @Override
            public void onADShow() {
                LogUtil.debug("tag", "gdt reward video show");
            }

            @Override
            public void onReward() {
                rewarded = true;
            }

            @Override
            public void onADClose() {
                // Gives 1 if onReward fired earlier in this showing, and 0 for a close without it.
                callback.onCallBack("{\"result\":" + (rewarded ? 1 : 0) + "}");
            }

            @Override
            public void onError(AdError adError) {
                LogUtil.debug("tag", "gdt reward video error:" + adError.getErrorCode() + "," + adError.getErrorMsg());
                callback.onCallBack("{\"result\":-1}");
            }
        });
        rewardVideoAD[0].loadAD();
    }
}
