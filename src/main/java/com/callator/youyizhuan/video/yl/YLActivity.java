/*
 * Plays an SDK little-video feed and counts how long videos play, to drive a watch-for-reward
 * widget. A Timer thread adds a tick every 500 ms while a video plays and counting is on. Each
 * tick posts to a Handler made on the main thread, whose handleMessage moves the progress bar,
 * updates the countdown text and saves watched seconds to preferences. loadVideoInfo sends those
 * saved seconds with a sign to actBrushVideoInit, and the reply decides in applyRewardStatus
 * whether to count down, show a claimable reward or show the other reward. Leaving the page sets
 * AppConfig.wapBackAction through updateBackTag before finish.
 */
package com.callator.youyizhuan.video.yl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import common.core.lib.event.EventCallback;
import common.core.lib.event.EventCenter;
import common.core.lib.http.HttpHelper;
import common.core.lib.http.callback.HttpCallback;
import common.core.lib.http.model.HttpError;
import common.core.lib.http.model.RequestInfo;
import common.core.lib.log.LogUtil;
import common.core.lib.media.ImageLoader;
import common.core.lib.media.listener.ImageLoadListener;
import core.lib.common.util.JsonUtil;
import common.core.lib.util.PrefsHelper;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.data.model.tagLittleVideo;
import com.callator.youyizhuan.launch.CacheUtil;
import com.callator.youyizhuan.ui.toast.ToastHelper;
import com.yilan.sdk.entity.MediaInfo;
import com.yilan.sdk.player.UserCallback;
import com.yilan.sdk.player.entity.PlayData;
import com.yilan.sdk.ui.ad.entity.AdEntity;
import com.yilan.sdk.ui.configs.AdVideoCallback;
import com.yilan.sdk.ui.configs.CommentCallback;
import com.yilan.sdk.ui.configs.LikeCallback;
import com.yilan.sdk.ui.configs.LittleVideoConfig;
import com.yilan.sdk.ui.configs.ShareCallback;
import com.yilan.sdk.ui.configs.YLUIConfig;
import com.yilan.sdk.ui.littlevideo.LittleVideoFragment;
import com.yilan.sdk.user.YLUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class YLActivity extends FragmentActivity implements Handler.Callback, EventCallback {

    private CircleProgressBar progressBar;
    private LinearLayout ingotLayout;
    private TextView ingotText;
    private ImageView ingotIcon;
    private TextView timeText;

    private Timer timer;
    private Handler handler;

    /**
     * Progress is counted in 500 ms ticks: maxProgress is needWatchTimes times two and
     * progressOffset is hasWatchTimes times two, and both are set when a countdown starts.
     */
    private int maxProgress;
    private int progressOffset;

    /**
     * This is true only while a countdown runs; the rewardStatus 2 branch sets it, and it is
     * cleared when the count reaches maxProgress.
     */
    private boolean timing;

    private tagLittleVideo videoInfo;

    // 0: 暂停播放 1: 开始播放
    private int playState;

    /**
     * Set when a countdown begins and cleared on each successful server reply; updateBackTag
     * checks it.
     */
    private boolean rewardPending;
    /**
     * Blocks a second loadVideoInfo while a request is in flight; it is cleared on both success
     * and failure.
     */
    private boolean requesting;
    /**
     * openDialogWeb appends type=1 or type=2 to url without adding a separator; a non-empty
     * signUrl becomes the back action when the page is left with type 1.
     */
    private String url;
    private String signUrl;

    /**
     * One tick is 500 ms, so two ticks equal one second. Ticks only advance while playState is 1
     * and timing is true.
     */
    private int watchTicks;

    private RotateAnimation rotateAnimation;

    /**
     * Task id of the last video that finished; if playback reports this id again, playState is
     * held at 0 so a replay adds no ticks.
     */
    private String lastTaskId;

    private void initView() {
        progressBar = findViewById(R.id.ly_progress);
        ingotLayout = findViewById(R.id.ingotLayout);
        ingotText = findViewById(R.id.ingotText);
        ingotIcon = findViewById(R.id.ingotIcon);
        timeText = findViewById(R.id.timeText);

        // Every part starts hidden until a server reply decides which ones to show.
        ingotLayout.setVisibility(View.GONE);
        ingotIcon.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Worked case: needWatchTimes 30 and hasWatchTimes 10 give maxProgress 60 and an offset of
        // 20; after 10 ticks, ticks is 30 and the text reads 30 - 15 = 15s.
        int ticks = watchTicks + progressOffset;
        progressBar.setProgress(ticks);

        // At the limit, counting stops and the reward appears; the saved value is watchTicks over
        // two, the seconds counted in this run only.
        if (ticks >= maxProgress) {
            // 倒计时达到上限
            PrefsHelper.getInstance().putInt(PrefKeys.WATCH_TIMES, watchTicks / 2);
            timing = false;
            showIngotReward();
        } else {
            // The text changes only on even counts, so it updates once a second.
            if (ticks % 2 == 0)
                timeText.setText(String.format(Locale.getDefault(), "%ds后领福利", videoInfo.needWatchTimes - ticks / 2));

            // Seconds are saved every fourth tick, that is every two seconds, and loadVideoInfo
            // reports this saved value on its next call.
            if (watchTicks % 4 == 0) {
                PrefsHelper.getInstance().putInt(PrefKeys.WATCH_TIMES, watchTicks / 2);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Before any reply has arrived, the back action is left untouched and the page just
        // closes.
        if (null != videoInfo) {
            updateBackTag(0);
        }
        exitPage();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yilan);
        // Handler(this) is bound to the main thread's looper, so handleMessage runs there even
        // though the Timer posts from its own thread; it must exist before startWatchTimer.
        handler = new Handler(this);

        initView();
        registerCallbacks();
        // The timer runs from the start but adds nothing until timing is true and a video is
        // playing.
        startWatchTimer();

        EventCenter.getInstance().register(this);

        url = getIntent().getStringExtra("url");
        signUrl = getIntent().getStringExtra("signUrl");

        // false means a first load never opens the claim dialog by itself.
        loadVideoInfo(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and posts; the SDK callbacks below are then removed from
        // their configs.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        YLUIConfig.getInstance().unRegisterShareCallBack();
        YLUIConfig.getInstance().unregisterCommentCallBack();
        YLUIConfig.getInstance().unregisterLikeCallBack();
        LittleVideoConfig.getInstance().setAdVideoCallback(null);
        LittleVideoConfig.getInstance().setUserCallback(null);
        EventCenter.getInstance().unregister(this);
    }

    /**
     * 显示金币奖励信息
     */
    private void showIngotReward() {
        // Progress resets to 0 and the countdown text is hidden, because the reward is now shown
        // instead.
        progressBar.setProgress(0);
        ingotLayout.setVisibility(View.VISIBLE);
        ingotText.setText(videoInfo.getIngotTip);
        timeText.setVisibility(View.GONE);
        startShakeAnimation();

        ingotIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ingot to claim, the type 2 dialog opens at once; otherwise a reload with
                // autoOpen true opens it after the reply, if the server then reports ingot.
                if (videoInfo.getIngot > 0) {
                    openDialogWeb(2);
                } else {
                    loadVideoInfo(true);
                }
            }
        });
    }

    private void startShakeAnimation() {
        // The icon swings between -15 and 15 degrees about its centre, 200 ms each way, and keeps
        // reversing until exitPage cancels it.
        rotateAnimation = new RotateAnimation(-15f, 15f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(200);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        ingotIcon.startAnimation(rotateAnimation);
    }

    /**
     * 开始计时
     */
    private void startWatchTimer() {
        timer = new Timer();
        // run executes on the Timer's own thread, first at 0 delay and then every 500 ms; the
        // message carries nothing, because handleMessage reads watchTicks itself.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (playState == 1 && timing) {
                    watchTicks++;
                    handler.obtainMessage().sendToTarget();
                }
            }
        }, 0, 500);
    }

    /**
     * 处理奖励设置
     */
    private void applyRewardStatus() {
        // Branches are tested in order: rewardStatus other than 1 with ingot above 0 shows a
        // claimable reward at once, 1 shows the other reward, whose tap leaves the page, 2 starts
        // a countdown, and anything else hides the widget.
        if (videoInfo.rewardStatus != 1 && videoInfo.getIngot > 0) {
            progressBar.setVisibility(View.VISIBLE);
            ingotIcon.setVisibility(View.VISIBLE);
            // The bundled image stays in place if the remote icon fails to load, since
            // onLoadFailed does nothing.
            ingotIcon.setImageResource(R.mipmap.ad_detail2);
            if (!TextUtils.isEmpty(videoInfo.ingotIcon)) {
                ImageLoader.loadImage(videoInfo.ingotIcon, ingotIcon, new ImageLoadListener() {
                    @Override
                    public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                        ingotIcon.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadFailed(String imageUri, View view, String failReason) {

                    }
                });

            }
            showIngotReward();
        } else if (videoInfo.rewardStatus == 1) {
            progressBar.setVisibility(View.INVISIBLE);
            ingotLayout.setVisibility(View.VISIBLE);
            ingotText.setText(videoInfo.getHongBaoTip);
            ingotIcon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(videoInfo.hongBaoIcon)) {
                ImageLoader.loadImage(videoInfo.hongBaoIcon, ingotIcon, new ImageLoadListener() {
                    @Override
                    public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                        ingotIcon.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadFailed(String imageUri, View view, String failReason) {

                    }
                });
            }
            // Tapping here leaves the page with back tag 1, the same as event 16 in
            // onCallbackEvent.
            ingotIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateBackTag(1);
                    exitPage();
                }
            });

            timeText.setVisibility(View.GONE);
            startShakeAnimation();
        } else if (videoInfo.rewardStatus == 2) {
            progressBar.setVisibility(View.VISIBLE);
            ingotIcon.setVisibility(View.VISIBLE);
            ingotIcon.setImageResource(R.mipmap.ad_detail2);
            if (!TextUtils.isEmpty(videoInfo.ingotIcon)) {
                ImageLoader.loadImage(videoInfo.ingotIcon, ingotIcon, new ImageLoadListener() {
                    @Override
                    public void onLoadComplete(String imageUri, View view, Bitmap loadedImage) {
                        ingotIcon.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadFailed(String imageUri, View view, String failReason) {

                    }
                });
            }
            // serverTime is kept so that the next loadVideoInfo can send it along with the saved
            // seconds and the sign.
            PrefsHelper.getInstance().putLong(PrefKeys.SERVER_TIME, videoInfo.serverTime);
            rewardPending = true;

            // 开启倒计时
            timing = true;
            // Worked case: needWatchTimes 30 and hasWatchTimes 10 give a 60-tick bar that starts
            // at 20, with the text 20s; 40 more ticks, or 20 seconds of play, reach the limit.
            maxProgress = videoInfo.needWatchTimes * 2;
            progressBar.setMax(maxProgress);

            progressOffset = videoInfo.hasWatchTimes * 2;
            // The server's count already holds the ticks reported so far.
            watchTicks = 0;
            progressBar.setProgress(progressOffset);

            ingotLayout.setVisibility(View.GONE);
            ingotText.setText(videoInfo.getIngotTip);
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(String.format(Locale.getDefault(), "%ds后领福利", (videoInfo.needWatchTimes - videoInfo.hasWatchTimes)));
            ingotIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During the countdown, tapping the icon opens the type 1 dialog.
                    openDialogWeb(1);
                }
            });
        } else {
            ingotLayout.setVisibility(View.GONE);
            ingotIcon.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化信息
     *
     * @param autoOpen 是否自动弹出领取金币窗口
     */
    private void loadVideoInfo(boolean autoOpen) {
        // A call made while a request is in flight is dropped, together with its autoOpen.
        if (requesting)
            return;

        requesting = true;
        HashMap<String, Object> paramsMap = new HashMap<>();
        int watchTimes = PrefsHelper.getInstance().getInt(PrefKeys.WATCH_TIMES, 0);
        long serverTime = PrefsHelper.getInstance().getLong(PrefKeys.SERVER_TIME, 0L);
        // Seconds are reported only after some have been saved and a server time is known;
        // otherwise only the token is sent.
        if (watchTimes > 0 && serverTime > 0L) {
            String sign = CacheUtil.makeSign(watchTimes, serverTime);
            paramsMap.put("watchTimes", watchTimes);
            paramsMap.put("serverTime", serverTime);
            paramsMap.put("sign", sign);
        }

        paramsMap.put("LoginToken", AppConfig.loginInfo.LoginToken);
        HttpHelper.request(ApiConfig.baseUrl + "actBrushVideoInit", paramsMap, new HttpCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                // The server has now taken the reported seconds, so the saved count goes back to 0
                // before the reply is applied.
                rewardPending = false;
                PrefsHelper.getInstance().putInt(PrefKeys.WATCH_TIMES, 0);
                videoInfo = JsonUtil.fromJson(data, tagLittleVideo.class);
                applyVideoInfo(autoOpen);
                requesting = false;
            }

            @Override
            public void onFailure(HttpError error, RequestInfo request) {
                // On failure, the saved seconds stay in preferences and are sent again on the next
                // load.
                if (error.getCode() == HttpHelper.ERROR_NETWORK) {
                    ToastHelper.getInstance().show("网络异常，请稍后重试", Toast.LENGTH_LONG);
                } else {
                    ToastHelper.getInstance().show("数据错误，请稍后重试", Toast.LENGTH_LONG);
                }
                requesting = false;
            }
        });
    }

    private void registerCallbacks() {
        // The SDK user is logged in with the app's IDUser before the fragment is created at the
        // end of this method.
        YLUser.getInstance().login("未知", "", "", AppConfig.loginInfo.IDUser);
        YLUIConfig.getInstance().registerShareCallBack(new ShareCallback() {
            @Override
            public void onShare(Context context, MediaInfo mediaInfo) {
                LogUtil.debug("tag", "yilan click onShare");
            }
        });
        YLUIConfig.getInstance().registerCommentCallBack(new CommentCallback() {
            @Override
            public boolean onCommentShow(@Nullable String s) {
                LogUtil.debug("tag", "yilan onCommentShow :" + s);
                return false;
            }

            @Override
            public void onCommentHide(@Nullable String s) {
                LogUtil.debug("tag", "yilan onCommentHide :" + s);
            }

            @Override
            public void onCommentSend(@Nullable String s) {
                LogUtil.debug("tag", "yilan onCommentSend :" + s);
            }

            @Override
            public void onCommentClick(@Nullable String s) {
                LogUtil.debug("tag", "yilan onCommentClick :" + s);
            }
        });

        YLUIConfig.getInstance().registerLikeCallBack(new LikeCallback() {
            @Override
            public void onLike(String s, boolean b) {
                LogUtil.debug("tag", "yilan click onLike :" + s + "," + (b ? "true" : "false"));
            }
        });

        // Ad playback also sets playState, so time spent on ads counts toward the reward just like
        // video time.
        LittleVideoConfig.getInstance().setAdVideoCallback(new AdVideoCallback() {
            @Override
            public void onVideoAdStartPlay(AdEntity adEntity) {
                LogUtil.debug("tag", "yilan AD status:onVideoAdStartPlay");
                playState = 1;
            }

            @Override
            public void onVideoAdContinuePlay(AdEntity adEntity) {
                LogUtil.debug("tag", "yilan AD status:onVideoAdContinuePlay");
                playState = 1;
            }

            @Override
            public void onVideoAdPaused(AdEntity adEntity) {
                LogUtil.debug("tag", "yilan AD status:onVideoAdPaused");
                playState = 0;
            }

            @Override
            public void onVideoAdComplete(AdEntity adEntity) {
                LogUtil.debug("tag", "yilan AD status:onVideoAdComplete");
                playState = 0;
            }

            @Override
            public void onVideoError(int i, AdEntity adEntity) {
                LogUtil.debug("tag", "yilan AD status:onVideoError");
                playState = 0;
            }

            @Override
            public void onVideoLoad(AdEntity adEntity) {
                LogUtil.debug("tag", "yilan AD status:onVideoLoad");
            }
        });

        LittleVideoConfig.getInstance().setUserCallback(new UserCallback() {
            @Override
            public boolean event(int code, PlayData data, int arg2) {
                // Codes as the cases log them: 2 is playing, 3 paused, 6 complete and 8 error; 1
                // only logs, and other codes are ignored.
                switch (code) {
                    case 1:
                        // 准备播放
                        LogUtil.debug("tag", "yilan play status:STATE_PREPARED");
                        break;

                    case 2:
                        // 播放中
                        LogUtil.debug("tag", "yilan play status:STATE_PLAYING");
                        playState = 1;

                        if (data != null) {
                            String taskId = data.getTaskId();

                            // A video whose task id matches the one that last completed does not
                            // count.
                            if (!TextUtils.isEmpty(lastTaskId) && lastTaskId.equals(taskId))
                                playState = 0;
                        }

                        break;

                    case 3:
                        // 播放暂停
                        playState = 0;
                        LogUtil.debug("tag", "yilan play status:STATE_PAUSED");
                        break;

                    case 6:
                        // 播放完成
                        playState = 0;
                        if (data != null)
                            lastTaskId = data.getTaskId();
                        LogUtil.debug("tag", "yilan play status:STATE_COMPLETE");
                        break;

                    case 8:
                        playState = 0;
                        LogUtil.debug("tag", "yilan play status:STATE_ERROR");
                        break;

                    default:
                        break;
                }
                return false;
            }
        });

        LittleVideoFragment fragment = LittleVideoFragment.newInstance();
        // The fragment is added after every callback above is set, so it starts with them in
        // place; commitAllowingStateLoss lets the add go through even after state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "LittleVideoFragment").commitAllowingStateLoss();
    }

    /**
     * 设置福利信息
     *
     * @param autoOpen 是否自动弹出领取金币窗口
     */
    private void applyVideoInfo(boolean autoOpen) {
        if (null != videoInfo) {
            if (isRewardAvailable()) {
                applyRewardStatus();
                // autoOpen is true only after an icon tap that found no ingot; if this reply has
                // ingot, the claim dialog opens.
                if (videoInfo.getIngot > 0 && autoOpen) {
                    openDialogWeb(2);
                }
            } else {
                ToastHelper.getInstance().show("数据错误，请稍后重试", Toast.LENGTH_LONG);
            }
        } else {
            ToastHelper.getInstance().show("数据错误，请稍后重试", Toast.LENGTH_LONG);
        }
    }

    /**
     * 校验福利数据是否有效
     */
    private boolean isRewardAvailable() {
        // Returns false only when ingot is 0, rewardStatus is 2 and the watch counts are unusable;
        // for example, needWatchTimes 0 would give a zero-length countdown and is rejected.
        return videoInfo.getIngot != 0 || videoInfo.rewardStatus != 2 || (videoInfo.needWatchTimes > 0 && videoInfo.hasWatchTimes >= 0);
    }

    @Override
    public void onCallbackEvent(int what, int arg1, int arg2, Object obj) {
        // Event 16 leaves the page the same way as tapping the rewardStatus 1 icon.
        if (what == 16) {
            updateBackTag(1);
            exitPage();
        }
    }

    private void openDialogWeb(int type) {
        Intent intent = new Intent(YLActivity.this, DialogWebActivity.class);
        // type=1 comes from the countdown icon and type=2 from claiming; DialogWebActivity makes
        // its view taller for type=2.
        intent.putExtra("url", (url + "type=" + type));
        startActivity(intent);
    }

    private void updateBackTag(int type) {
        // While counted time is still unreported and no request is running, the cache is cleared
        // and a default back action is set; the type checks below may then override it.
        if (rewardPending && !requesting) {
            CacheUtil.clear();
            if (TextUtils.isEmpty(signUrl)) {
                AppConfig.wapBackAction = "wapYLVideoBack";
            } else {
                AppConfig.wapBackAction = "";
            }
        }

        // Worked case: with signUrl set, type 1 makes signUrl the back action; type 0 with ingot
        // above 0 and no signUrl gives wapYLVideoBack, and otherwise the earlier value stays.
        if (type == 1) {
            if (!TextUtils.isEmpty(signUrl)) {
                AppConfig.wapBackAction = signUrl;
            } else {
                AppConfig.wapBackAction = "wapYLVideoBack";
            }
        } else if (null != videoInfo) {
            if (videoInfo.getIngot > 0 && TextUtils.isEmpty(signUrl))
                AppConfig.wapBackAction = "wapYLVideoBack";
        }
    }

    private void exitPage() {
        // The endless shake animation is stopped before the activity finishes.
        if (null != rotateAnimation) {
            rotateAnimation.cancel();
        }
        ingotIcon.clearFocus();

        finish();
    }
}
