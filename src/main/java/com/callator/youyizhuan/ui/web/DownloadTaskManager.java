/*
 * A process-wide singleton that links the page to the apk loader. checkTask records a task's info
 * and page, makes sure the loader has a task for its url, adds one shared listener on first use
 * and answers the page at once. operateTask moves the download on according to getTaskState, and
 * each later loader event for that url reaches the page through answerPages. startFloatService
 * separately starts FloatService with the login token, first sending the user to the overlay
 * permission screen when needed.
 */
package com.callator.youyizhuan.ui.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.data.model.tagTaskInfo;
import com.callator.youyizhuan.floatassistant.FloatService;
import com.fc.tjlib.apploader.ApkLoader;
import com.fc.tjlib.apploader.ApkDownloadManager;
import com.fc.tjlib.apploader.listener.DownloadException;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.common.PackageUtil;

import common.core.lib.util.PrefsHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Game-task apk downloads for the page, on the apk loader, and the float assistant's start.
 */
public class DownloadTaskManager {

    private static DownloadTaskManager instance;

    /**
     * The activity from the latest checkTask; operateTask opens apps with it, and answerPage stops
     * once it is finishing.
     */
    private BaseActivity activity;
    /**
     * Both maps are keyed by task id. A repeated id replaces the earlier info and page, and
     * entries are never removed here.
     */
    private Map<String, tagTaskInfo> taskInfos = new HashMap<>();
    private Map<String, ViewWeb> taskPages = new HashMap<>();
    /**
     * Registered with the loader on the first checkTask and never removed here.
     */
    private TaskListener listener;

    private DownloadTaskManager() {
    }

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    /**
     * 开启任务小助手：没有悬浮窗权限时先去设置页授权
     */
    public void startFloatService(BaseActivity activity, String taskId, String pkg, String name) {
        // From Android 6 an overlay needs the user's grant. The service isn't started on this
        // call, so it has to be requested again after the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return;
        }
        Intent intent = new Intent(activity, FloatService.class);
        intent.putExtra("pkg", pkg);
        // Reads AppConfig.loginInfo, so this has to run after login has set it.
        intent.putExtra("token", AppConfig.loginInfo.LoginToken);
        intent.putExtra("appId", taskId);
        intent.putExtra("appName", name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a start from the background needs startForegroundService, and the
            // service must then call startForeground soon.
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    /**
     * Answers the page with the task's state now and again on every event of its download.
     */
    public void checkTask(BaseActivity activity, ViewWeb viewWeb, tagTaskInfo info) {
        this.activity = activity;
        taskInfos.put(info.id, info);
        taskPages.put(info.id, viewWeb);
        if (listener == null) {
            listener = new TaskListener();
            // One listener serves all tasks; answerPages picks the tasks by url.
            ApkDownloadManager.addListener(listener);
        }
        // Makes sure the loader holds a task with the package and auto-install set before the
        // first answer.
        getTask(info.id, info.url);
        answerPage(info);
    }

    /**
     * Task states for the page: 0 not downloaded, 1 waiting, 2 downloading, 3 paused,
     * 4 downloaded, 5 installed (1-3 are the loader's own numbers).
     */
    public int getTaskState(String taskId, String apkUrl) {
        // Checked in order: installed, then a live download state, then a finished file on disk.
        // For example, a paused task whose app is already installed still reports 5.
        DownloadTask task = ApkDownloadManager.selectTask(apkUrl);
        String pkg = getPackageName(taskId, task);
        if (!TextUtils.isEmpty(pkg) && PackageUtil.isInstalled(pkg)) {
            return 5;
        }
        // A url the loader doesn't know counts as STATE_NONE and falls through to the file check.
        int state = task == null ? DownloadTask.STATE_NONE : task.getState();
        if (state == DownloadTask.STATE_WAITING || state == DownloadTask.STATE_DOWNLOADING || state == DownloadTask.STATE_PAUSED) {
            return state;
        }
        // A complete file with no live task reports 4; otherwise the state is 0.
        return ApkLoader.getApkFile(apkUrl).exists() ? 4 : 0;
    }

    /**
     * By state: download, pause, resume, install or open the installed app.
     */
    public void operateTask(String taskId, String apkUrl) {
        // getTask runs first, so even a url never seen before has a task to start.
        DownloadTask task = getTask(taskId, apkUrl);
        switch (getTaskState(taskId, apkUrl)) {
            case 5:
                // Uses the activity saved by the last checkTask.
                PackageUtil.openApp(activity, getPackageName(taskId, task));
                break;
            case 4:
                ApkDownloadManager.installTask(apkUrl);
                break;
            case 1:
            case 2:
                // Waiting and downloading both lead to a pause, so a tap also holds back a queued
                // download.
                ApkDownloadManager.pauseTask(apkUrl);
                break;
            case 3:
                ApkDownloadManager.resumeTask(apkUrl);
                break;
            default:
                ApkDownloadManager.startTask(apkUrl);
                break;
        }
    }

    public void stopTask(String taskId, String apkUrl) {
        ApkDownloadManager.stopTask(apkUrl);
    }

    /**
     * The loader's task of the apk, added on first use so it tells the app's install.
     */
    private DownloadTask getTask(String taskId, String apkUrl) {
        DownloadTask task = ApkDownloadManager.selectTask(apkUrl);
        if (task == null) {
            task = new DownloadTask(apkUrl);
            // Passing null makes the lookup use only taskInfos, since no task exists yet.
            task.setPackageName(getPackageName(taskId, null));
            task.setAutoInstall(true);
            ApkDownloadManager.addTask(task);
        }
        return task;
    }

    private String getPackageName(String taskId, DownloadTask task) {
        // The page's info wins over the loader's stored package, so a pkg changed by a newer
        // checkTask takes effect.
        tagTaskInfo info = taskInfos.get(taskId);
        if (info != null) {
            return info.pkg;
        }
        return task == null ? null : task.getPackageName();
    }

    /**
     * Calls the page's wapTaskState with id, state and progress (percent).
     */
    private void answerPage(tagTaskInfo info) {
        ViewWeb viewWeb = taskPages.get(info.id);
        // Skips when the page for the id is unknown or the last activity is finishing, so late
        // loader events don't reach a closed page.
        if (viewWeb == null || activity == null || activity.isFinishing()) {
            return;
        }
        DownloadTask task = ApkDownloadManager.selectTask(info.url);
        int progress = 0;
        if (task != null && task.getTotalBytes() > 0) {
            // Multiplying the longs before dividing keeps precision: 3500000 of 10000000 bytes
            // gives 35. A zero or negative total leaves the progress at 0.
            progress = (int) (task.getDownloadedBytes() * 100 / task.getTotalBytes());
        }
        // Example call data: {"id":"7","state":2,"progress":35}.
        viewWeb.callJs("wapTaskState", String.format(Locale.getDefault(), "{\"id\":\"%s\",\"state\":%d,\"progress\":%d}",
                info.id, getTaskState(info.id, info.url), progress));
    }

    private void answerPages(DownloadTask request) {
        for (tagTaskInfo info : taskInfos.values()) {
            // The task's id is compared with the apk url, so every task id that shares that url is
            // answered.
            if (request.getId().equals(info.url)) {
                answerPage(info);
            }
        }
    }

    private class TaskListener implements DownloadListener {
        /**
         * Added, connected, message, removed and install-start send nothing to the page; every
         * other event answers it.
         */
        @Override
        public void onAdded(DownloadTask request) {
        }

        @Override
        public void onWaiting(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onStarted(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onConnected(DownloadTask request) {
        }

        @Override
        public void onMessage(DownloadTask request, String message) {
        }

        @Override
        public void onPaused(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onResumed(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onCanceled(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onRemoved(DownloadTask request) {
        }

        @Override
        public void onRetry(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onProgress(DownloadTask request, long totalBytes, long downloadedBytes) {
            answerPages(request);
        }

        @Override
        public void onDownloadComplete(DownloadTask request) {
            answerPages(request);
        }

        @Override
        public void onError(DownloadTask request, DownloadException e) {
            answerPages(request);
        }

        @Override
        public void onInstallStart(DownloadTask request) {
        }

        @Override
        public void onInstalled(DownloadTask request) {
            // deleteApk defaults to true, so the installed apk file is removed unless that
            // preference is off. The state then reads 5 from the package.
            if (PrefsHelper.getInstance().getBoolean("deleteApk", true)) {
                ApkLoader.getApkFile(request.getId()).delete();
            }
            answerPages(request);
        }

        @Override
        public void onUninstalled(DownloadTask request) {
            // After an uninstall the state falls back to 4 or 0, depending on whether the file
            // still exists.
            answerPages(request);
        }
    }
}
