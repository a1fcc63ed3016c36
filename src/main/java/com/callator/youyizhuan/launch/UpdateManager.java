/*
 * Downloads and installs a new app build while showing progress, and offers a retry or a website
 * when the download fails. checkUpdate stores the activity, app id and force flag on the single
 * shared instance. startDownload then queues a download task with auto install, registers one
 * listener and shows a progress dialog that cannot be dismissed. The listener turns byte counts
 * into a percentage for that dialog and, on completion, removes itself and closes the dialog,
 * finishing every activity on a forced update. On error it does the same cleanup, sends a request
 * with the login token and channel, and shows a dialog whose left button starts the download
 * again.
 */
package com.callator.youyizhuan.launch;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fc.tjlib.apploader.ApkDownloadManager;
import com.fc.tjlib.apploader.listener.DownloadException;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.callator.youyizhuan.base.ActivityStack;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.ui.dialog.ConfirmDialogListener;
import com.callator.youyizhuan.ui.dialog.UpdateDialog;

import java.util.Locale;

public class UpdateManager {
    private BaseActivity activity;
    private String appId;
    /**
     * When true, the failure dialog cannot be closed by cancel or by the website button, and a
     * finished download closes all activities.
     */
    private boolean forceUpdate;
    /**
     * Created once by ensureListener and reused, so add and remove calls on ApkDownloadManager
     * refer to the same object.
     */
    private UpdateListener listener;
    /**
     * Progress dialog of the current download; the failure dialog is a separate local object.
     */
    private UpdateDialog dialog;
    static private UpdateManager sInstance;

    private UpdateManager() {
    }

    /**
     * Unregisters the listener so later ApkDownloadManager events stop reaching this instance, then
     * closes the progress dialog if one was shown.
     */
    private void releaseDownload() {
        ApkDownloadManager.removeListener(listener);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void ensureListener() {
        if (listener == null) {
            listener = new UpdateListener();
        }
    }

    private void showUpdateDialog() {
        // This local dialog shadows the field, so the callbacks below dismiss the failure dialog
        // and leave the progress dialog field as it is.
        UpdateDialog dialog = new UpdateDialog(this.activity);
        dialog.showDialog(2, new ConfirmDialogListener() {
            @Override
            public void onCancel() {

                if (!forceUpdate) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onLeftClick() {
                super.onLeftClick();
                dialog.dismiss();
                // Retry runs the whole start sequence again with the stored app id.
                startDownload();
            }

            @Override
            public void onRightClick() {
                super.onRightClick();
                if (!forceUpdate) {
                    dialog.dismiss();
                }
                // Opens the site in whatever app handles ACTION_VIEW for the link; with a forced
                // update the dialog stays open behind it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/"));
                activity.startActivity(intent);
            }
        });
        dialog.showContinueDownload();
        if (!forceUpdate) {
            // Only an optional update lets the back key close this dialog.
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    private void startDownload() {
        DownloadTask request = new DownloadTask(appId);
        request.setPackageName(activity.getPackageName());
        request.setAutoInstall(true);
        // The listener is registered before the task is added and started, so events from the
        // start of the task reach it.
        ApkDownloadManager.addListener(listener);
        ApkDownloadManager.addTask(request);
        ApkDownloadManager.selectTask(appId);
        // A second checkUpdate during a download replaces the progress dialog: the old one goes.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new UpdateDialog(activity);
        dialog.showDialog(7, new ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }
        });
        // Shows 0.0 until the first onProgress call.
        updateProgress("0.0");
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        dialog.show();

        // Started last, after the dialog is up, so progress updates have a dialog to write to.
        ApkDownloadManager.startTask(appId);
    }

    /**
     * Lazily creates the single instance; later calls return the same object with its stored
     * state.
     */
    public static UpdateManager getInstance() {
        if (sInstance == null) {
            synchronized (UpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new UpdateManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the download at once for appId; ensureListener has to run first because startDownload
     * registers the listener field.
     */
    public void checkUpdate(BaseActivity activity, String appId, boolean forceUpdate) {
        ensureListener();
        this.activity = activity;
        this.appId = appId;
        this.forceUpdate = forceUpdate;

        startDownload();
    }


    private void updateProgress(String progress) {
        // Progress that arrives while no dialog exists is dropped.
        if (dialog != null) {
            dialog.setDownloadProgress(progress);
        }
    }

    private class UpdateListener implements DownloadListener {
        @Override
        public void onAdded(DownloadTask request) {

        }

        @Override
        public void onWaiting(DownloadTask request) {

        }

        @Override
        public void onStarted(DownloadTask request) {

        }

        @Override
        public void onConnected(DownloadTask request) {

        }

        @Override
        public void onMessage(DownloadTask request, String message) {

        }

        @Override
        public void onPaused(DownloadTask request) {

        }

        @Override
        public void onResumed(DownloadTask request) {

        }

        @Override
        public void onCanceled(DownloadTask request) {

        }

        @Override
        public void onRemoved(DownloadTask request) {

        }

        @Override
        public void onRetry(DownloadTask request) {
        }

        @Override
        public void onProgress(DownloadTask request, long totalBytes, long downloadedBytes) {
            // 512 of 2048 bytes gives "25.0". Without a known size (a total of -1 or 0) the text
            // stays as it is. The default locale may print a comma as the decimal mark.
            if (totalBytes > 0) {
                String progress = String.format(Locale.getDefault(), "%.1f", downloadedBytes * 100f / totalBytes);
                updateProgress(progress);
            }

        }

        @Override
        public void onDownloadComplete(DownloadTask request) {
            // On success the listener is removed and the dialog closed; installing is left to the
            // auto-install flag set on the task.
            releaseDownload();
            if (forceUpdate) {
                // A forced update then closes every activity on the stack.
                ActivityStack.finishAll();
            }
        }

        @Override
        public void onError(DownloadTask request, DownloadException e) {
            releaseDownload();
            // Drops the first four characters of the channel, so "abcd12" becomes "12"; a channel
            // shorter than four characters throws here.
            String channel = AppConfig.channel.substring(4);

            // An empty token is sent when no one is logged in.
            String accessToken = (AppConfig.loginInfo != null && !TextUtils.isEmpty(AppConfig.loginInfo.LoginToken) ? AppConfig.loginInfo.LoginToken : "");


            String url = "https://api.app.example/web/getVersionUpgrade?token="
                    + accessToken + "&type=3&channel=" + channel;
            CacheUtil.sendRequest(url);
            // The failure dialog is shown after the cleanup, so a retry starts with the progress
            // dialog closed and the listener unregistered.
            showUpdateDialog();
        }

        @Override
        public void onInstallStart(DownloadTask request) {

        }

        @Override
        public void onInstalled(DownloadTask request) {

        }

        @Override
        public void onUninstalled(DownloadTask request) {

        }
    }
}
