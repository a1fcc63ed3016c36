package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the reward-video ad SDK's ad (not served). No ads and no network: once the SDK is
 * set up and a position id is given, loading answers "no ad" unless a test's own call to fill
 * has put one in; a filled ad reports show, the reward if it is watched to the end, and close.
 * Callbacks come on the main thread.
 */
public class RewardVideoAD {

    /** Null (no ad) unless a test fills one: true is watched to the reward, false closed before. */
    private static Boolean fill;

    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    /** For tests only: what the next loads find. */
    public static void fill(Boolean watchedToReward) {
        fill = watchedToReward;
    }

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        // Nothing is requested over the network, unlike the GDT SDK, which fetches an ad; only the
        // static fill decides between onADLoad and the no-ad error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!GDTADManager.getInstance().isInitialized()) {
                    listener.onError(new AdError(2001, "SDK未初始化"));
                } else if (TextUtils.isEmpty(posId)) {
                    listener.onError(new AdError(4001, "广告位ID错误"));
                } else if (fill == null) {
                    listener.onError(new AdError(5004, "没有广告"));
                } else {
                    loaded = true;
                    listener.onADLoad();
                }
            }
        });
    }

    public void showAD(Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onError(new AdError(4014, "广告未加载"));
                    return;
                }
                loaded = false;
                listener.onADShow();
                if (Boolean.TRUE.equals(fill)) {
                    listener.onReward();
                }
                listener.onADClose();
            }
        });
    }
}
