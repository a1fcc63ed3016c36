/*
 * Classifies the active network from the connectivity service as none, Wi-Fi, mobile or other,
 * taking the Context from LibInitializer.
 */
package com.fc.tjlib.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fc.tjlib.base.LibInitializer;

public class NetworkUtil {

    public enum NetworkType {
        NONE, WIFI, MOBILE, OTHER
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) LibInitializer.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as NONE, as does a missing service or
        // no active network.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.MOBILE;
        }
        // Any other connected transport type falls through to OTHER.
        return NetworkType.OTHER;
    }
}
