/*
 * Looks up one string meta-data entry of the app's own application element, using the context kept
 * by LibInitializer, which must be initialized first.
 */
package com.fc.tjlib.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fc.tjlib.base.LibInitializer;

public class MetaDataUtil {

    /**
     * A meta-data value of the manifest's application, "" if it is missing.
     */
    public static String getString(String name) {
        Context context = LibInitializer.getContext();
        try {
            // Without GET_META_DATA the metaData bundle is not filled in.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // A missing key gives an empty string, and so does a null bundle or a not-found
                // package below.
                return info.metaData.getString(name, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
