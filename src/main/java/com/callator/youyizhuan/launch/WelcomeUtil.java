/*
 * Chooses and shows a welcome screen from a config list kept in preferences. saveConfig stores the
 * list as JSON and starts fetching any asset that is not yet cached. showWelcome later parses the
 * list back and shows the first config whose time window covers now and whose asset is already
 * cached. It records that config's jump target and display time in static fields, which callers
 * read through getJump and getRemainingTime. A stored index moves the starting point, so
 * successive launches cycle through the eligible configs.
 */
package com.callator.youyizhuan.launch;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import common.core.lib.media.ImageLoader;
import common.core.lib.log.LogUtil;
import core.lib.common.util.JsonUtil;
import common.core.lib.util.PrefsHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.google.gson.Gson;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.data.model.tagWelcomeData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeUtil {

    /**
     * Null unless the last showWelcome call displayed something.
     */
    private static tagLoginInfor.WelcomeJump jumpTarget;
    /**
     * Wall-clock milliseconds at the moment the config was shown. Together with displayDuration it
     * drives getRemainingTime.
     */
    private static long shownAt;
    private static long displayDuration;//播放的时间

    public static tagLoginInfor.WelcomeJump getJump() {
        return jumpTarget;
    }

    /**
     * Clamps at zero. Example: a stay of 3 gives a displayDuration of 3000. 1200 ms after shownAt
     * this returns 1800, and from 3000 ms on it returns 0.
     */
    public static long getRemainingTime() {
        long timeNow = System.currentTimeMillis();
        if (timeNow - shownAt > displayDuration) {
            return 0;
        }
        return displayDuration - (timeNow - shownAt);
    }

    public static void showWelcome(final LottieAnimationView view) {
        // Cleared first, so a jump from an earlier call doesn't survive when nothing is shown this
        // time.
        jumpTarget = null;
        String welcomeConfig = PrefsHelper.getInstance().getString(PrefKeys.WELCOME_CONFIG, "");
        try {
            if (!TextUtils.isEmpty(welcomeConfig)) {
                JSONObject jsonObject = new JSONObject(welcomeConfig);
                tagWelcomeData welcomeData = JsonUtil.fromJson(jsonObject, tagWelcomeData.class);
                if (welcomeData != null) {
                    List<tagLoginInfor.WelcomeConfig> configList = welcomeData.welcomeCfgList;
                    // A null list gives a size of 0, so both loops run zero times.
                    int size = 0;
                    if (configList != null) {
                        size = configList.size();
                    }
                    boolean isShow = false;
                    // rotate through the configs, starting after the one shown last time
                    int nextConfigIndex = PrefsHelper.getInstance().getInt("welcome_pic_index", 0);
                    // The stored index is one past the config shown last. Example with three
                    // configs: after index 1 is shown it holds 2, so this call tries 2, then wraps
                    // to 0 and 1. After index 2 it holds 3, so the first loop runs zero times and
                    // the second tries 0 to 2.
                    if (nextConfigIndex > size) {
                        nextConfigIndex = 0;
                    }
                    for (int index = nextConfigIndex; index < size; index++) {
                        tagLoginInfor.WelcomeConfig config = configList.get(index);
                        // Times are compared in seconds, and both ends of the window are
                        // inclusive.
                        long timeNow = System.currentTimeMillis() / 1000;
                        LogUtil.info("tag", "welcome pic time:" + timeNow);
                        if (timeNow >= config.BeginTime && timeNow <= config.EndTime) {
                            if (showPic(config.PicUrl, view)) {
                                jumpTarget = config.Jump;
                                // stay is in seconds, while displayDuration is kept in
                                // milliseconds.
                                displayDuration = config.stay * 1000;
                                shownAt = System.currentTimeMillis();
                                isShow = true;
                                PrefsHelper.getInstance().putInt("welcome_pic_index", index + 1);
                                break;
                            }
                        }
                    }
                    if (!isShow) {
                        // Wrap-around pass over the configs before the start index. isShow is not
                        // set here because nothing later reads it.
                        for (int index = 0; index < nextConfigIndex; index++) {
                            tagLoginInfor.WelcomeConfig config = configList.get(index);

                            long timeNow = System.currentTimeMillis() / 1000;
                            LogUtil.info("tag", "welcome pic time:" + timeNow);
                            if (timeNow >= config.BeginTime && timeNow <= config.EndTime) {
                                if (showPic(config.PicUrl, view)) {
                                    jumpTarget = config.Jump;
                                    displayDuration = config.stay * 1000;
                                    shownAt = System.currentTimeMillis();
                                    PrefsHelper.getInstance().putInt("welcome_pic_index", index + 1);
                                    break;
                                }
                            }
                        }
                    }


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the asset is already cached; nothing is downloaded here. The ".json"
     * suffix selects Lottie and must match the check in saveConfig. For Lottie, true is returned
     * as soon as the cached file exists, while the composition is applied later from the async
     * listener. An entry without a URL, which saveConfig keeps but never fetches, shows nothing.
     */
    private static boolean showPic(String welcomePic, final LottieAnimationView view) {
        LogUtil.info("tag", "show welcome url:" + welcomePic);
        if (TextUtils.isEmpty(welcomePic)) {
            return false;
        }
        if (welcomePic.endsWith(".json")) {
            File file = ImageLoader.getCachedFile(welcomePic);
            if (file != null && file.exists()) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Parsing is asynchronous, and the listener sets and plays the composition once it
                // is ready.
                if (fileInputStream != null) {
                    LottieCompositionFactory.fromJsonInputStream(fileInputStream, welcomePic).addListener(new LottieListener<LottieComposition>() {
                        @Override
                        public void onResult(LottieComposition composition) {

                            view.setComposition(composition);
                            view.playAnimation();
                        }
                    });
                }
                return true;
            }
        } else {


            Bitmap bitmap = ImageLoader.getCachedBitmap(welcomePic);
            // A bitmap fills the view using centre crop.
            if (bitmap != null && view != null) {
                view.setImageBitmap(bitmap);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return true;
            }
        }
        return false;
    }

    /**
     * A non-empty list replaces the stored config. A null or empty list stores an empty string,
     * which showWelcome treats as nothing to show. Gson writes the same tagWelcomeData shape that
     * showWelcome parses back.
     */
    public static void saveConfig(List<tagLoginInfor.WelcomeConfig> welcomeCfgList) {

        tagWelcomeData welcomeData = new tagWelcomeData();
        welcomeData.welcomeCfgList = welcomeCfgList;
        Gson gson = new Gson();
        String jsonStr = gson.toJson(welcomeData);
        LogUtil.info("WelcomeUtil", "save welcomeConfig:" + jsonStr);
        if (welcomeCfgList != null && welcomeCfgList.size() > 0) {

            PrefsHelper.getInstance().putString(PrefKeys.WELCOME_CONFIG, jsonStr);

            // Only the cache is filled here. If an asset is still missing when showWelcome runs,
            // it skips that config and tries the next one.
            for (tagLoginInfor.WelcomeConfig welcomeCfg : welcomeCfgList) {
                String welcomePic = welcomeCfg.PicUrl;
                if (!TextUtils.isEmpty(welcomePic)) {
                    // Same .json rule as in showPic, so the kind of download matches the way the
                    // asset is read back.
                    if (welcomePic.endsWith(".json")) {
                        if (!ImageLoader.isJsonCached(welcomePic)) {
                            LogUtil.info("tag", "load welcome pic：" + welcomePic);
                            ImageLoader.downloadJson(welcomePic, "");
                        } else {
                            LogUtil.info("tag", "welcome pic exist:" + welcomePic);
                        }
                    } else {
                        if (!ImageLoader.isImageCached(welcomePic)) {
                            LogUtil.info("tag", "load welcome pic：" + welcomePic);
                            ImageLoader.downloadImage(welcomePic);
                        } else {
                            LogUtil.info("tag", "welcome pic exist:" + welcomePic);

                        }
                    }
                }
            }
        } else {
            PrefsHelper.getInstance().putString(PrefKeys.WELCOME_CONFIG, "");
        }
    }
}
