/*
 * Thin wrappers over android.util.Log at debug and info level, where the one-argument forms log
 * under the fixed tag "tag".
 */
package common.core.lib.log;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "tag";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
