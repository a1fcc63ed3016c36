/*
 * Reads device identifiers and display facts from Android through the context LibInitializer
 * holds. Each id getter passes its result through orEmpty and catches every exception, so a
 * missing permission, a null from the system or an API the device lacks all give an empty string
 * instead of a crash. Checks of Build.VERSION.SDK_INT pick the call the running version offers.
 * hasSimCard, getAndroidId and the screen and notification helpers catch nothing, so their
 * exceptions reach the caller.
 */
package core.lib.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.fc.tjlib.base.LibInitializer;

import java.net.NetworkInterface;
import java.util.Locale;

/**
 * The device's ids; each is "" when the system does not give it.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceUtil {

    // Looks the service up on every call rather than caching it. It needs LibInitializer to
    // already hold a context, as does every getter that calls this.
    private static TelephonyManager telephony() {
        return (TelephonyManager) LibInitializer.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getDeviceId() {
        try {
            return orEmpty(telephony().getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei() {
        try {
            // From O on, getImei is used; earlier versions fall back to getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return orEmpty(telephony().getImei());
            }
            return orEmpty(telephony().getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImeiBySlot(int slot) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return orEmpty(telephony().getImei(slot));
            }
            // Before O, the per-slot getDeviceId(int) is used, which exists from M. Below M there
            // is no per-slot call, so "" is returned without asking the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return orEmpty(telephony().getDeviceId(slot));
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi() {
        try {
            return orEmpty(telephony().getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSerialNumber() {
        try {
            // From O the serial comes from Build.getSerial(), which needs the phone-state
            // permission; earlier versions read the Build.SERIAL field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return orEmpty(Build.getSerial());
            }
            return orEmpty(Build.SERIAL);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasSimCard() {
        // Only ABSENT and UNKNOWN count as no card; any other state, such as a locked or not-ready
        // SIM, counts as present.
        int state = telephony().getSimState();
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public static String getMac() {
        try {
            // Reads the hardware address of the interface named wlan0; if that interface or its
            // address is missing, the result is "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                // Each byte becomes two lower-case hex digits and bytes are joined by colons. For
                // example, bytes 0x0A and 0xFF give "0a:ff"; a negative byte prints unsigned.
                mac.append(String.format("%02x", b));
            }
            return mac.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId() {
        return orEmpty(Settings.Secure.getString(LibInitializer.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "1" if the app may show notifications, "0" if not.
     */
    public static String getNotificationState(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? "1" : "0";
    }

    /**
     * The screen diagonal in inches, e.g. "6.1".
     */
    public static String getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the whole physical display, including areas taken by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Pixels divided by dots per inch give each side in inches, and the diagonal follows by
        // Pythagoras. For example, 1080x2340 px at 420 dpi on both axes gives sides of 2.571 and
        // 5.571 inches and a diagonal of about 6.14, printed as "6.1".
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
    }
}
