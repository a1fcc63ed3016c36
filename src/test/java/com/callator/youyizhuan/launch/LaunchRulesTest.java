/*
 * Checks two launch rules: how EmulatorDetector decides that the device is an emulator, and how
 * WelcomeUtil rotates the saved welcome pictures. The detector test changes one input at a time
 * (the installed phone package, Build.MODEL, SDK_INT, the subscriber id) and expects the answer to
 * flip each time. The welcome test serves its pictures from the local ApiServer and waits until
 * ImageLoader has cached them. It then shows the welcome three times in a row and records which
 * config each call picked.
 */
package com.callator.youyizhuan.launch;

import static com.callator.youyizhuan.Launch.server;
import static com.callator.youyizhuan.Launch.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.airbnb.lottie.LottieAnimationView;
import com.callator.youyizhuan.data.model.tagLoginInfor;

import apiserver.ApiServer;
import common.core.lib.media.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LaunchRulesTest {

    @Test
    public void emulatorDetectorBranches() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(EmulatorDetector.isEmulator(app)); // no phone app
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.android.phone";
        // With the phone package installed and no other signal, the device counts as real.
        shadowOf(app.getPackageManager()).installPackage(phone);
        assertFalse(EmulatorDetector.isEmulator(app));
        // A model of "sdk" alone is enough to count as an emulator.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "sdk");
        assertTrue(EmulatorDetector.isEmulator(app));
        // The model is set back so that only the telephony inputs decide what follows.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "robolectric");
        // below API 29 the telephony ids count
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertFalse(EmulatorDetector.isEmulator(app));
            // Only the subscriber id changes here, so it alone flips the result.
            shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000000");
            assertTrue(EmulatorDetector.isEmulator(app));
        } finally {
            // SDK_INT is a static shared with later tests in the same run, so it is put back even
            // when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void welcomeTakesTurnsWithinItsTimeWindow() throws Exception {
        ApiServer server = server(false);
        try {
            long now = System.currentTimeMillis() / 1000;
            List<tagLoginInfor.WelcomeConfig> list = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                tagLoginInfor.WelcomeConfig c = new tagLoginInfor.WelcomeConfig();
                c.PicUrl = i == 3 ? null : server.baseUrl() + "welcome.png?" + i; // the last one has no picture
                // The stay is one more than the index, so 1 to 4.
                c.stay = i + 1;
                c.BeginTime = i == 0 ? now + 60 : now - 60; // the first one not yet
                c.EndTime = now + 60;
                c.Jump = new tagLoginInfor.WelcomeJump();
                // Each jump url is its own index, so the shown string records which configs were
                // picked.
                c.Jump.JumpUrl = "" + i;
                list.add(c);
            }
            WelcomeUtil.saveConfig(list);
            // Waits for every picture download; a config without a picture has nothing to wait
            // for.
            until(() -> list.stream().allMatch(c -> c.PicUrl == null || ImageLoader.isImageCached(c.PicUrl)));
            LottieAnimationView view = new LottieAnimationView(RuntimeEnvironment.getApplication());
            String shown = "";
            for (int n = 0; n < 3; n++) {
                WelcomeUtil.showWelcome(view);
                shown += WelcomeUtil.getJump().JumpUrl;
            }
            // Config 0 has not started yet and config 3 has no picture, so only 1 and 2 take
            // turns: 1, 2, then 1 again.
            assertEquals("121", shown);
            // The last one shown is config 1, whose stay of 2 leaves about 2000 ms, within 500 ms.
            assertEquals(2000, WelcomeUtil.getRemainingTime(), 500);
        } finally {
            server.stop();
        }
    }
}
