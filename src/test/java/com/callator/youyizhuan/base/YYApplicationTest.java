/*
 * Checks what YYApplication does at start-up under Robolectric, which creates the application from
 * the manifest for each test. The tests cover analytics start-up with the app's key and channel
 * and no toast, a foreground state that follows started activities, and reading the channel out of
 * the APK. The last test re-runs onCreate against hand-built APK files to exercise the channel
 * lookup.
 */
package com.callator.youyizhuan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.callator.youyizhuan.config.AppConfig;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.*;

@RunWith(RobolectricTestRunner.class)
public class YYApplicationTest {

    @Test
    public void analyticsStartsWithTheAppsKeyAndChannel() {
        YYApplication app = (YYApplication) RuntimeEnvironment.getApplication();
        assertTrue(UMConfigure.isInit);
        assertEquals("youyizhuan_umeng_key", UMUtils.getAppkey(app));
        assertEquals("from110", UMUtils.getChannel(app));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void foregroundWhileThePageBelowStops() {
        YYApplication app = (YYApplication) RuntimeEnvironment.getApplication();
        ActivityController<Activity> below = Robolectric.buildActivity(Activity.class).setup().pause();
        ActivityController<Activity> top = Robolectric.buildActivity(Activity.class).setup();
        below.stop().destroy();
        assertEquals(1, app.getForegroundState());
        top.pause().stop();
        assertEquals(0, app.getForegroundState());
    }

    @Test
    public void channelFromTheApkElseFrom110() throws Exception {
        YYApplication app = (YYApplication) RuntimeEnvironment.getApplication();
        assertEquals("from110", AppConfig.channel); // Robolectric's package has no signing block
        File apk = new File(app.getCacheDir(), "app.apk");
        // Pointing sourceDir at a file in the cache lets each round write the APK that the next
        // onCreate reads.
        app.getApplicationInfo().sourceDir = apk.getPath();
        for (String[] c : new String[][]{{"from7", "from7"}, {"abc", "from110"}}) {
            byte[] v = ("{\"channel\":\"" + c[0] + "\"}").getBytes("UTF-8");
            // an empty zip whose APK Signing Block holds Walle's pair
            ByteBuffer b = ByteBuffer.allocate(v.length + 66).order(ByteOrder.LITTLE_ENDIAN);
            // Layout: the block size v+36 (the rest of the block), a pair length v+4 (4-byte id
            // plus value), the id, the value, the size again and the 16-byte block magic. Then
            // comes a 22-byte ZIP end-of-central-directory record with no entries and a central
            // directory offset of v+44, the block's full length. For example, {"channel":"from7"}
            // is 19 bytes, giving 85 in all.
            b.putLong(v.length + 36).putLong(v.length + 4).putInt(0x71777777).put(v).putLong(v.length + 36)
                    .put("APK Sig Block 42".getBytes("UTF-8"))
                    .putInt(0x06054b50).putLong(0).putInt(0).putInt(v.length + 44).putShort((short) 0);
            try (FileOutputStream out = new FileOutputStream(apk)) {
                out.write(b.array());
            }
            // Re-running onCreate repeats the channel lookup on the new file; "from7" is expected
            // as is, while "abc" is expected to fall back to from110.
            app.onCreate();
            assertEquals(c[1], AppConfig.channel);
        }
    }
}
