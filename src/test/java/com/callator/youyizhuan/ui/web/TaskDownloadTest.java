package com.callator.youyizhuan.ui.web;

import static com.callator.youyizhuan.ui.web.ApkPage.HALF;
import static com.callator.youyizhuan.ui.web.ApkPage.SIZE;
import static com.callator.youyizhuan.ui.web.ApkPage.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.fc.tjlib.apploader.ApkLoader;
import com.fc.tjlib.apploader.FloatManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TaskDownloadTest {
    ApkPage p;
    String task;

    @Before
    public void setUp() throws Exception {
        p = new ApkPage();
        task = "{\"id\":\"7\",\"url\":\"" + p.url("game.apk") + "\",\"pkg\":\"com.game.demo\"}";
    }

    @After
    public void tearDown() {
        p.close();
    }

    int state() throws Exception {
        return p.answer("natGetTaskState", task).getInt("state");
    }

    long cached() throws Exception {
        return p.answer("natGetCacheapkSize", "").getLong("size");
    }

    void untilHalf() throws Exception {
        until(() -> FloatManager.selectTask(p.url("game.apk")).getDownloadedBytes() == HALF);
    }

    @Test
    public void downloadPauseResumeStop() throws Exception {
        p.call("natCheckTaskState", task);
        assertEquals(0, p.data().getInt("state"));
        p.gate = new CountDownLatch(1);
        p.call("natTaskOperate", task);
        untilHalf();
        JSONObject page = p.data();
        assertEquals(2, page.getInt("state"));
        assertTrue(page.getInt("progress") > 0);
        p.call("natTaskOperate", task);
        assertEquals(3, state());
        assertEquals(HALF, cached());
        p.gate.countDown();
        p.call("natTaskOperate", task);
        until(() -> p.data().getInt("state") == 4);
        assertEquals("bytes=" + HALF + "-", p.ranges.get(1));
        assertArrayEquals(p.apk, Files.readAllBytes(ApkLoader.getApkFile(p.url("game.apk")).toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(SIZE, cached());
        assertEquals(1, p.answer("natDeleteCacheapk", "").getInt("result"));
        assertEquals(0, cached());
        assertEquals(0, state());

        p.gate = new CountDownLatch(1);
        p.call("natTaskOperate", task);
        untilHalf();
        p.call("natTaskStop", task);
        assertEquals(0, p.data().getInt("state"));
        assertEquals(0, cached());
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        p.call("natSetDownloadFlag", "{\"state\":0}");
        try {
            p.call("natCheckTaskState", task);
            p.call("natTaskOperate", task);
            assertEquals(1, p.data().getInt("state"));
            assertTrue(p.ranges.isEmpty());
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            until(() -> state() == 4);
        } finally {
            p.call("natSetDownloadFlag", "{\"state\":1}");
        }
    }

    @Test
    public void installedIsState5() throws Exception {
        p.call("natCheckTaskState", task);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.game.demo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.demo")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, p.data().getInt("state"));
        assertEquals(5, state());
    }
}
