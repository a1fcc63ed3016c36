// Stands in for the OAID SDK's helper: asks the device's id service and answers through the listener.
package com.bun.miitmdid.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    /** The SDK was called before JLibrary.InitEntry loaded it. */
    static final int INIT_ERROR_LOAD_LIBRARY = 1008615;
    /** The ids come later through the listener. */
    static final int INIT_RESULT_DELAY = 1008614;

    /**
     * The ids come from the device's ANDROID_ID: the OAID is the device's, the VAID is per
     * developer (package prefix) and the AAID per app. With ad tracking limited the service gives
     * an OAID of zeros; without an ANDROID_ID it supports nothing.
     */
    public static int InitSdk(Context context, final boolean isGetOAID, final IIdentifierListener listener) {
        if (JLibrary.appContext == null) {
            return INIT_ERROR_LOAD_LIBRARY;
        }
        final ContentResolver resolver = context.getContentResolver();
        final String pkg = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This stub builds the ids as name-based UUIDs from ANDROID_ID on a fresh thread,
                // unlike the OAID SDK, which reads them from the device maker's id service.
                final String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(androidId)) {
                    listener.OnSupport(false, null);
                    return;
                }
                final boolean limited = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1;
                listener.OnSupport(true, new IdSupplier() {
                    @Override
                    public String getOAID() {
                        if (!isGetOAID) {
                            return "";
                        }
                        return limited ? new UUID(0, 0).toString() : id("oaid", androidId);
                    }

                    @Override
                    public String getVAID() {
                        return id("vaid", androidId + pkg.substring(0, Math.max(0, pkg.lastIndexOf('.'))));
                    }

                    @Override
                    public String getAAID() {
                        return id("aaid", androidId + pkg);
                    }
                });
            }
        }).start();
        return INIT_RESULT_DELAY;
    }

    private static String id(String kind, String source) {
        return UUID.nameUUIDFromBytes((kind + ":" + source).getBytes()).toString();
    }
}
