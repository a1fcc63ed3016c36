/*
 * Static helpers whose only shared state is a retry counter kept per request name. retryRequest
 * offers a dialog that replays a failed request. makeSign builds an MD5 signature that includes
 * the login token. clear and the two file methods handle saved watch time and the apk loader's
 * folders, and sendRequest fires a background GET. None of them needs another to run first, but
 * makeSign reads AppConfig.loginInfo, which LoginManager sets after login.
 */
package com.callator.youyizhuan.launch;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.fc.tjlib.apploader.ApkLoader;
import com.fc.tjlib.http.HttpConnector;
import com.fc.tjlib.http.HttpRequest;
import com.callator.youyizhuan.ui.dialog.ConfirmDialogListener;
import com.callator.youyizhuan.ui.dialog.UpdateDialog;
import com.callator.youyizhuan.ui.toast.ToastHelper;

import common.core.lib.http.HttpHelper;
import common.core.lib.http.model.RequestInfo;
import common.core.lib.util.PrefsHelper;
import core.lib.common.thread.ThreadPoolManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers around requests, the browser and the app's cached files.
 */
public class CacheUtil {

    // retries offered so far, by request name
    private static final Map<String, Integer> retries = new HashMap<>();

    /**
     * A request that could not reach the server: the dialog's button sends it again, at most
     * maxRetries times for the request name; after that only the toast tells of it.
     */
    public static void retryRequest(BaseActivity activity, String name, int maxRetries, final RequestInfo request) {
        // An unknown name starts at zero. With maxRetries 2, the first two failures show the
        // dialog and the third shows only the toast.
        int count = retries.containsKey(name) ? retries.get(name) : 0;
        if (count >= maxRetries) {
            ToastHelper.getInstance().show("网络异常，请稍后重试", Toast.LENGTH_SHORT);
            return;
        }
        // The count rises when the dialog is offered, not when the user taps retry.
        retries.put(name, count + 1);
        final UpdateDialog dialog = new UpdateDialog(activity);
        dialog.showDialog(1, new ConfirmDialogListener() {
            @Override
            public void onAction() {
                dialog.dismiss();
                // Replays the same url, params and callback, so the callback gets the retry's
                // answer as if it were the first.
                HttpHelper.request(request.url, request.params, request.callback);
            }
        });
        // Back and outside taps don't close the dialog, so the single button is the way out.
        dialog.setCancelable(false);
        dialog.setTitleText("网络异常");
        dialog.setMessageText("无法连接服务器，请检查网络后重试");
        dialog.setSingleButtonTextResId(R.string.action_retry);
        dialog.show();
    }

    /**
     * Opens the url in the browser.
     */
    public static void openUrl(BaseActivity activity, String url) {
        // Any exception, such as no installed app that can view the url, is only logged, so the
        // caller gets no sign of failure.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs the watch seconds reported to actBrushVideoInit: MD5 of watchTimes, serverTime and
     * the login token, joined with "&", in lower-case hex.
     */
    public static String makeSign(int watchTimes, long serverTime) {
        // Example: 30 seconds at server time 1700 gives the text "30&1700&" followed by the token.
        // The same three inputs always give the same 32-character sign.
        String text = watchTimes + "&" + serverTime + "&" + AppConfig.loginInfo.LoginToken;
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // b & 0xff turns the signed byte into 0-255, and %02x keeps the leading zero, so a
                // byte of -1 becomes "ff" and 5 becomes "05".
                sign.append(String.format("%02x", b & 0xff));
            }
            return sign.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Drops the watch seconds not yet reported and the server time they would be signed with.
     */
    public static void clear() {
        // Writes zeros instead of removing the keys.
        PrefsHelper.getInstance().putInt(PrefKeys.WATCH_TIMES, 0);
        PrefsHelper.getInstance().putLong(PrefKeys.SERVER_TIME, 0L);
    }

    /**
     * Bytes of the files directly in the folder. Sub-folders are left out: natGetCacheapkSize adds
     * the apk folder's "cache" by itself.
     */
    public static long getDirSize(String path) {
        long size = 0L;
        // listFiles returns null when the path is missing or is not a folder, which leaves the
        // size at 0.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Deletes the downloaded and the partial apks. False if one stays.
     */
    public static boolean deleteApkCache() {
        // Both the apk folder and its cache sub-folder are emptied of files; sub-folders
        // themselves and missing folders are skipped.
        boolean result = true;
        String apkDir = ApkLoader.getApkDir();
        for (String path : new String[]{apkDir, apkDir + "/cache"}) {
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File file : files) {
                    // A failed delete doesn't stop the loop, so the remaining files are still
                    // tried and only the result turns false.
                    if (file.isFile() && !file.delete()) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A GET off the main thread; the answer is not read.
     */
    public static void sendRequest(final String url) {
        // Runs on the shared pool so that the caller, which may be the main thread, doesn't wait
        // on the network.
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = HttpConnector.open(new HttpRequest(url));
                    // Reading the response code forces the request out and waits for the server's
                    // status line; the body is never read.
                    connection.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // connection is still null when open threw, so only a connection that was made
                    // is closed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

}
