/*
 * Tests game-task apk downloads driven by page handlers against ApkServer. A test sets gate to a
 * new latch before a download it wants held, waits with untilHalf for HALF bytes, and counts the
 * latch down to let it finish. ranges holds the Range header of each request, as index 1 shows.
 * page() reads the data of the last message sent to the page, while state() and cached() ask
 * through handlers. The states seen here are 0 before download, 1 waiting for wifi, 2 downloading,
 * 3 paused, 4 done and 5 installed.
 */
package com.callator.youyizhuan.ui.web;

import static com.callator.youyizhuan.ui.web.ApkServer.HALF;
import static com.callator.youyizhuan.ui.web.ApkServer.SIZE;
import static com.callator.youyizhuan.ui.web.ApkServer.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.callator.youyizhuan.ui.MainActivity;
import com.fc.tjlib.apploader.ApkLoader;
import com.fc.tjlib.apploader.ApkDownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Game-task apk downloads; wifi-only wait; installed state. */
@RunWith(RobolectricTestRunner.class)
public class TaskDownloadTest {
    ApkServer s;
    Page p;
    String task;

    @Before
    public void setUp() throws Exception {
        s = new ApkServer();
        p = Page.web();
        // One task string serves every call; the manager finds the task by its URL.
        task = "{\"id\":\"7\",\"url\":\"" + s.url("game.apk") + "\",\"pkg\":\"com.game.demo\"}";
    }

    @After
    public void tearDown() {
        s.close();
    }

    JSONObject page() throws Exception {
        return new JSONObject(p.last().getString("data"));
    }

    int state() throws Exception {
        return p.json("natGetTaskState", task).getInt("state");
    }

    long cached() throws Exception {
        return p.json("natGetCacheapkSize", "").getLong("size");
    }

    void untilHalf() throws Exception {
        until(() -> ApkDownloadManager.selectTask(s.url("game.apk")).getDownloadedBytes() == HALF);
    }

    @Test
    public void downloadPauseResumeStop() throws Exception {
        p.call("natCheckTaskState", task);
        // Checking before any download reports state 0.
        assertEquals(0, page().getInt("state"));
        s.gate = new CountDownLatch(1);
        p.call("natTaskOperate", task);
        untilHalf();
        assertEquals(2, page().getInt("state"));
        assertTrue(page().getInt("progress") > 0);
        // A second operate on a running task pauses it, keeping HALF bytes cached.
        p.call("natTaskOperate", task);
        assertEquals(3, state());
        assertEquals(HALF, cached());
        s.gate.countDown();
        // Once the gate opens, a third operate resumes with a Range from HALF on.
        p.call("natTaskOperate", task);
        until(() -> page().getInt("state") == 4);
        assertEquals("bytes=" + HALF + "-", s.ranges.get(1));
        assertArrayEquals(s.apk, Files.readAllBytes(ApkLoader.getApkFile(s.url("game.apk")).toPath()));
        // The finished apk is handed to an install intent with the package-archive type.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(SIZE, cached());
        // Deleting the cache returns the task to state 0.
        assertEquals(1, p.json("natDeleteCacheapk", "").getInt("result"));
        assertEquals(0, cached());
        assertEquals(0, state());

        s.gate = new CountDownLatch(1);
        p.call("natTaskOperate", task);
        untilHalf();
        // Stopping mid-download resets the state and leaves no cached bytes.
        p.call("natTaskStop", task);
        assertEquals(0, page().getInt("state"));
        assertEquals(0, cached());
    }

    @Test
    public void wifiOnlyLastsPastARestartAndWaitsForWifi() throws Exception {
        // State 0 asks for wifi-only downloads; the flag must outlast the reset below.
        p.call("natSetDownloadFlag", "{\"state\":0}");
        // the app starts again: the loader is back at its default until the launcher hands it the flag
        ApkLoader.setWifiOnly(false);
        // Creating MainActivity must hand the saved flag back to the loader.
        Robolectric.buildActivity(MainActivity.class).create();
        p.call("natCheckTaskState", task);
        p.call("natTaskOperate", task);
        // Without wifi the task waits in state 1, and no request reaches the server.
        assertEquals(1, page().getInt("state"));
        assertTrue(s.ranges.isEmpty());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // A wifi connection broadcast lets the waiting download run to the end.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> page().getInt("state") == 4);
    }

    @Test
    public void installedIsState5AndItsApkGoesUnlessKept() throws Exception {
        p.call("natCheckTaskState", task);
        p.call("natTaskOperate", task);
        until(() -> page().getInt("state") == 4);
        assertEquals(SIZE, cached());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.game.demo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.demo"));
        // PACKAGE_ADDED for the task's package moves it to state 5 and by default deletes its apk.
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        Page.idle();
        assertEquals(5, page().getInt("state"));
        assertEquals(5, state());
        assertEquals(0, cached());
        // the page keeps apks: the next install leaves the file
        p.call("natSetDelApkFlag", "{\"state\":0}");
        // The apk is written back, as the first install deleted it.
        Files.write(ApkLoader.getApkFile(s.url("game.apk")).toPath(), s.apk);
        RuntimeEnvironment.getApplication().sendBroadcast(added);
        Page.idle();
        assertEquals(SIZE, cached());
    }
}
