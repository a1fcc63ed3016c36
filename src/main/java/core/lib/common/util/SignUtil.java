/*
 * Computes an MD5 fingerprint of an installed package's first signing certificate, read through
 * the PackageManager of LibInitializer's context.
 */
package core.lib.common.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fc.tjlib.base.LibInitializer;

import java.security.MessageDigest;

public class SignUtil {

    /**
     * MD5 of the package's signing certificate in lower-case hex, "" if it can't be read.
     */
    public static String getSign(String packageName) {
        try {
            PackageInfo info = LibInitializer.getContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed. A package that isn't found, or one with no
            // signatures, ends in the catch and gives "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
