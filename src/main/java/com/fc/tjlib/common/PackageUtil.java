/*
 * Queries, launches and removes other apps by package name. isInstalled relies on getAppInfo
 * turning the package manager's not-found exception into null, and openApp and uninstall start
 * activities from the given Activity.
 */
package com.fc.tjlib.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fc.tjlib.base.LibInitializer;

public class PackageUtil {

    public static boolean isInstalled(String packageName) {
        return getAppInfo(packageName) != null;
    }

    /**
     * null if the package is not installed.
     */
    public static PackageInfo getAppInfo(String packageName) {
        try {
            // Flags 0 asks only for the basic PackageInfo.
            return LibInitializer.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launchable activity gives a null intent, and then nothing is started.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void uninstall(Activity activity, String packageName) {
        // ACTION_DELETE with a package: uri opens the system uninstall prompt for that app.
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }
}
