/*
 * Formats a time in seconds since the epoch, multiplied by 1000 for Date, with the pattern in the
 * default locale.
 */
package common.base.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String format(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
