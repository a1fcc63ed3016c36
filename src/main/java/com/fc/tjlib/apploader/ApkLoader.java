/*
 * Decides where apk files live and whether downloads may use the current network.
 * ApkDownloadManager asks canDownload before each start, and a task refused here waits for a
 * network change or for wifi-only to be turned off.
 */
package com.fc.tjlib.apploader;

import android.content.Context;

import com.fc.tjlib.base.LibInitializer;
import com.fc.tjlib.common.NetworkUtil;

import java.io.File;

/**
 * Where apks are kept, and the wifi-only setting of the downloads.
 */
public class ApkLoader {

    private static boolean wifiOnly;

    /**
     * Turning wifi-only off starts the downloads that were waiting for wifi.
     */
    public static void setWifiOnly(boolean wifiOnly) {
        ApkLoader.wifiOnly = wifiOnly;
        if (!wifiOnly) {
            ApkDownloadManager.startWaitingTasks();
        }
    }

    static boolean canDownload() {
        return !wifiOnly || NetworkUtil.getNetworkType() == NetworkUtil.NetworkType.WIFI;
    }

    /**
     * Finished apks lie here, partial ones in its "cache" folder.
     */
    public static String getApkDir() {
        Context context = LibInitializer.getContext();
        File dir = context.getExternalFilesDir("apk");
        // Null when shared storage is unavailable, so the app's internal files folder is used
        // instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "apk");
        }
        return dir.getAbsolutePath();
    }

    /**
     * The finished apk of the URL.
     */
    public static File getApkFile(String url) {
        // Named by the hex of the URL's hashCode: a hash of -1 gives "ffffffff.apk", and the temp
        // file of the same URL has that name with ".tmp".
        return new File(getApkDir(), Integer.toHexString(url.hashCode()) + ".apk");
    }

    static File getTempFile(String url) {
        return new File(getApkDir() + "/cache", Integer.toHexString(url.hashCode()) + ".tmp");
    }
}
