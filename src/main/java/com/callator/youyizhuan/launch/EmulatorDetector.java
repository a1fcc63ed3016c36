/*
 * Decides whether the app runs on an emulator by running a fixed series of tests and stopping at
 * the first that matches. isEmulator creates a detector on the application context, checks Build
 * fields against known emulator values, then checks whether the phone app package is installed.
 * Only on Android versions before 10 does it go on to compare the device id, IMSI and SIM serial
 * from TelephonyManager with fixed lists. The telephony service is fetched once and kept on the
 * detector for the later reads. The deciding test's detail is written to the debug log.
 */
package com.callator.youyizhuan.launch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fc.tjlib.common.PackageUtil;

import common.core.lib.log.LogUtil;

public class EmulatorDetector {

    /**
     * The application context is kept, so the detector holds no activity.
     */
    private final Context appContext;

    /**
     * Fetched lazily by whichever read method runs first and reused by the others.
     */
    private TelephonyManager telephonyManager = null;

    private EmulatorDetector(Context context) {
        this.appContext = context.getApplicationContext();

    }

    static private String[] phoneNumbers = {
            "15555215554", "15555215556", "15555215558", "15555215560", "15555215562", "15555215564",
            "15555215566", "15555215568", "15555215570", "15555215572", "15555215574", "15555215576",
            "15555215578", "15555215580", "15555215582", "15555215584"
    };

    /**
     * Compared case-insensitively with the device id in matchesDeviceId; a null id is read as
     * empty text and so matches none of these.
     */
    private String[] deviceIds = {
            "000000000000000"
            , "e21833235b6eef10"
            , "012345678912345"
    };

    private static class QemuProperty {

        private QemuProperty(String name, String seed) {

        }
    }

    /**
     * Checked case-insensitively by matchesImsi.
     */
    private String[] imsiList = {
            "310260000000000"
    };
    /**
     * Checked case-insensitively by matchesSimSerial.
     */
    private String[] simSerials = {
            "89014103211118510720"

    };

    static private String[] emulatorDeviceFiles = {
            "/dev/socket/qemud",
            "/dev/qemu_pipe"
    };

    static private String[] emulatorModuleFiles = {
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd"
    };

    static private String[] emulatorCommonClues = {
            "goldfish"
    };

    final static private QemuProperty[] goldfishProps = {
            new QemuProperty("init.svc.qemud", null)
            , new QemuProperty("init.svc.qemu-props", null)
            , new QemuProperty("qemu.hw.mainkeys", null)
            , new QemuProperty("qemu.sf.fake_camera", null)
            , new QemuProperty("qemu.sf.lcd_density", null)
            , new QemuProperty("ro.bootloader", "unknown")
            , new QemuProperty("ro.bootmode", "unknown")
            , new QemuProperty("ro.hardware", "goldfish")
            , new QemuProperty("ro.kernel.android.qemud", null)
            , new QemuProperty("ro.kernel.qemu.gles", null)
            , new QemuProperty("ro.kernel.qemu", "1")
            , new QemuProperty("ro.product.device", "generic")
            , new QemuProperty("ro.product.model", "sdk")
            , new QemuProperty("ro.product.name", "sdk")
            , new QemuProperty("ro.serialno", null)
    };

    @SuppressLint("HardwareIds")
    private String readDeviceId() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context
                    .TELEPHONY_SERVICE);
        }

        // A null id becomes the empty string, so the comparisons need no null check; the id is
        // read a second time for the return.
        if (telephonyManager.getDeviceId() == null) {
            return "";
        } else {
            return telephonyManager.getDeviceId();
        }
    }

    @SuppressLint("HardwareIds")
    private String readImsi() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context
                    .TELEPHONY_SERVICE);
        }

        // Same pattern as readDeviceId, for the subscriber id.
        if (telephonyManager.getSubscriberId() == null) {
            return "";
        } else {
            return telephonyManager.getSubscriberId();
        }
    }

    @SuppressLint("HardwareIds")
    private String readSimSerial() {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) appContext.getSystemService(Context
                    .TELEPHONY_SERVICE);
        }

        // Same pattern as readDeviceId, for the SIM serial number.
        if (telephonyManager.getSimSerialNumber() == null) {
            return "";
        } else {
            return telephonyManager.getSimSerialNumber();
        }
    }

    /**
     * True when any single Build field exactly equals a known emulator value; TextUtils.equals
     * accepts null fields. A device whose model is "sdk" matches even when every other field is a
     * real value.
     */
    private boolean looksLikeEmulatorBuild() {
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        return (TextUtils.equals(brand, "generic") ||
                TextUtils.equals(device, "generic") ||
                TextUtils.equals(model, "sdk") ||
                TextUtils.equals(product, "sdk") ||
                TextUtils.equals(hardware, "goldfish") ||
                TextUtils.equals(model, "google_sdk"));
    }

    private boolean matchesDeviceId() {
        String deviceId = readDeviceId();

        for (String fakeId : deviceIds) {
            if (fakeId.equalsIgnoreCase(deviceId)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesImsi() {
        String imsi = readImsi();

        for (String fakeId : imsiList) {
            if (fakeId.equalsIgnoreCase(imsi)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesSimSerial() {
        String serial = readSimSerial();

        for (String fakeId : simSerials) {
            if (fakeId.equalsIgnoreCase(serial)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each branch decides on its own, so the checks run in this order and later ones are skipped
     * as soon as one gives a result.
     */
    @SuppressLint({"InlinedApi", "HardwareIds"})
    static public boolean isEmulator(Context context) {
        EmulatorDetector detector = new EmulatorDetector(context);

        String sInfo;
        boolean result;
        if (detector.looksLikeEmulatorBuild()) {
            // Serial is logged here as detail but is not one of the values tested.
            sInfo = "Brand: " + Build.BRAND + "\n"
                    + "Device: " + Build.DEVICE + "\n"
                    + "Hardware: " + Build.HARDWARE + "\n"
                    + "Product: " + Build.PRODUCT + "\n"
                    + "Serial: " + Build.SERIAL + "\n"
                    + "Model: " + Build.MODEL + "\n";

            result = true;
        } else if (!PackageUtil.isInstalled("com.android.phone")) {
            // 没有电话应用也视为模拟器
            sInfo = "no phone app";
            result = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, ordinary apps may no longer read these identifiers, so the
            // check ends here as not an emulator.
            sInfo = "";
            result = false;
        } else if (detector.matchesDeviceId()) {
            // readDeviceId runs again here to put the value into the log.
            sInfo = "getDeviceId: " + detector.readDeviceId();

            result = true;
        } else if (detector.matchesImsi()) {
            sInfo = "getImsi: " + detector.readImsi();

            result = true;
        } else if (detector.matchesSimSerial()) {
            sInfo = "getSerialNumber: " + detector.readSimSerial();

            result = true;
        } else {
            sInfo = "";
            result = false;
        }

        // The log line is written on every call, with empty detail when no test matched.
        LogUtil.debug("tag", "emulator detail-->" + sInfo);

        return result;
    }
}
