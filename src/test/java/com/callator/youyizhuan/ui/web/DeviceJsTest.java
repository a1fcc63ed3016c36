/*
 * Calls the page's native handlers through Page and checks their JSON answers, the activities they
 * start, and the toast for bad input. p.call returns the reply as a string and p.json parses it.
 * Started activities are taken off the shadow activity in order, so each getNextStartedActivity
 * pairs with the handler just called. Package, permission, overlay and network state are set on
 * Robolectric shadows between calls to flip the answers.
 */
package com.callator.youyizhuan.ui.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.callator.youyizhuan.config.PrefKeys;

import common.core.lib.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

/** Device and app queries, page storage; bad page data. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJsTest {
    static final String BAD = "交互数据错误";

    @Test
    public void queriesLaunchesPermissions() throws Exception {
        Page p = Page.web();
        ShadowActivity a = shadowOf(p.act);
        // The device info reports Build.MODEL as its model.
        assertEquals(Build.MODEL, p.json("natGetDeviceInfo", null).getString("model"));
        shadowOf(p.act.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // An active, connected Wi-Fi network is reported as type 1.
        assertEquals(1, p.json("natGetNetworkType", null).getInt("type"));
        assertEquals("0", p.call("onIsX5", null));

        shadowOf(p.act.getPackageManager()).addPackage("com.x.game");
        // A package added to the package manager counts as installed.
        assertEquals(1, p.json("natAppIsInstalled", "{\"package\":\"com.x.game\"}").getInt("state"));
        assertEquals(1, p.json("natOpenApp", "{\"package\":\"com.x.game\"}").getInt("result"));
        // No package for it is added here, and it answers 0.
        assertEquals(0, p.json("natOpenWechat", null).getInt("result"));
        // natOpenQQ answers 0 until the package it checks is added.
        assertEquals(0, p.json("natOpenQQ", "{\"url\":\"mqq://a\"}").getInt("result"));
        shadowOf(p.act.getPackageManager()).addPackage("com.tencent.mobileqq");
        assertEquals(1, p.json("natOpenQQ", "{\"url\":\"mqq://a\"}").getInt("result"));
        assertEquals("mqq://a", a.getNextStartedActivity().getDataString());
        shadowOf(p.act.getApplication()).checkActivities(true); // no app opens the link
        assertEquals(0, p.json("natOpenQQ", "{\"url\":\"mqq://a\"}").getInt("result"));
        // Turned back off so later starts resolve again.
        shadowOf(p.act.getApplication()).checkActivities(false);
        assertEquals(1, p.json("natOpenBrowser", "{\"url\":\"http://127.0.0.1/b\"}").getInt("result"));
        assertEquals("http://127.0.0.1/b", a.getNextStartedActivity().getDataString());
        // natUninstallApp's reply is not checked; the started activity carries a package: uri.
        p.call("natUninstallApp", "{\"package\":\"com.x.game\"}");
        assertEquals("package:com.x.game", a.getNextStartedActivity().getDataString());
        assertEquals(1, p.json("natToPermissionSet", null).getInt("result"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, a.getNextStartedActivity().getAction());

        // Type 3 follows READ_PHONE_STATE: 0 until it is granted.
        assertEquals(0, p.json("natCheckPermission", "{\"type\":3}").getInt("state"));
        shadowOf(p.act.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(1, p.json("natCheckPermission", "{\"type\":3}").getInt("state"));
        ShadowSettings.setCanDrawOverlays(true);
        // Type 2 follows the overlay setting.
        assertEquals(1, p.json("natCheckPermission", "{\"type\":2}").getInt("state"));

        // Revoked again, so the request has something to ask for.
        shadowOf(p.act.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        p.call("natReqPermission", "{\"type\":3}");
        // The request starts the system permission activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, a.getNextStartedActivity().getAction());
    }

    @Test
    public void badData() throws Exception {
        Page p = Page.web();
        // A name followed by x gets the text x, which is not JSON; the others get {}, which lacks
        // their fields.
        for (String h : new String[]{"natAppIsInstalled", "natOpenApp", "natUninstallApp", "natOpenBrowser",
                "natCheckPermission", "natReqPermission", "natShowToast", "natSetStatusbarColor", "natCopyText",
                "natOpenNewWeb", "natSaveWebPic", "natOpenQQ x", "natSetDownloadFlag x", "natSetDelApkFlag x",
                "natSaveToPrefer x", "natGetFromPrefer x", "natRestartApp x", "natShowDialog x", "natShare x"}) {
            String[] m = h.split(" ");
            // Bad data returns null and shows the fixed toast; passing the name as the message
            // shows which handler failed.
            assertNull(h, p.call(m[0], m.length > 1 ? m[1] : "{}"));
            assertEquals(h, BAD, Page.toast());
        }
    }

    @Test
    public void storageAndFlags() throws Exception {
        Page p = Page.web();
        // The quote checks that the value survives storage and the reply unchanged.
        p.call("natSaveToPrefer", "{\"key\":\"k\",\"value\":\"v'1\"}");
        assertEquals("v'1", p.json("natGetFromPrefer", "{\"key\":\"k\"}").getString("value"));
        // A missing key reads back as an empty value.
        assertEquals("", p.json("natGetFromPrefer", "{}").getString("value"));

        // Both flags start at 1, and each set call turns its flag to 0.
        assertEquals(1, p.json("natGetDownloadFlag", null).getInt("state"));
        p.call("natSetDownloadFlag", "{\"state\":0}");
        assertEquals(0, p.json("natGetDownloadFlag", null).getInt("state"));
        assertEquals(1, p.json("natGetDelApkFlag", null).getInt("state"));
        p.call("natSetDelApkFlag", "{\"state\":0}");
        assertEquals(0, p.json("natGetDelApkFlag", null).getInt("state"));

        PrefsHelper.getInstance().putString(PrefKeys.loginToken, "t1");
        p.call("natDelToken", null);
        // The default is null, so reading "" shows the token is overwritten with an empty string
        // rather than removed.
        assertEquals("", PrefsHelper.getInstance().getString(PrefKeys.loginToken, null));
    }
}
