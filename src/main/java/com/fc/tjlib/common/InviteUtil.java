/*
 * Reads the first item of the primary clipboard clip as plain text through the clipboard service
 * of the given context.
 */
package com.fc.tjlib.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class InviteUtil {

    /**
     * An invite page copies its info to the clipboard before the app is installed; this is that
     * text, or "" if there is none.
     */
    public static String getInviteInfo(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // Checked in this order so getItemAt(0) is reached only for a clip with at least one item,
        // and a missing service, clip or text all yield an empty string.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }
}
