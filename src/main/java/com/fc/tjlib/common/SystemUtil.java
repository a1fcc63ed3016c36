/*
 * Writes plain text to the clipboard and checks whether app ops allow this app to read usage
 * stats.
 */
package com.fc.tjlib.common;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Process;

public class SystemUtil {

    /**
     * 1 when the text is on the clipboard, 0 otherwise.
     */
    public static int copyText(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Any exception here, including a cast or null service, is reported as 0 instead of
            // being thrown.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Checked for this process's uid and package, and only MODE_ALLOWED counts, so a default
        // or ignored mode gives false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
