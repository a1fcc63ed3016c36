package com.callator.youyizhuan.ui.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

/** Job 7: device and app queries and launches. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJsTest {
    static final String BAD = "交互数据错误";

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void queriesAndLaunches() throws Exception {
        Page p = Page.web();
        ShadowActivity a = shadowOf(p.act);
        assertEquals(Build.MODEL, p.json("natGetDeviceInfo", null).getString("model"));
        ConnectivityManager cm = p.act.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, p.json("natGetNetworkType", null).getInt("type"));
        assertEquals("0", p.call("onIsX5", null));

        install("com.x.game");
        assertEquals(1, p.json("natAppIsInstalled", "{\"package\":\"com.x.game\"}").getInt("state"));
        assertEquals(0, p.json("natAppIsInstalled", "{\"package\":\"com.x.none\"}").getInt("state"));
        assertEquals(1, p.json("natOpenApp", "{\"package\":\"com.x.game\"}").getInt("result"));
        assertEquals(0, p.json("natOpenApp", "{\"package\":\"com.x.none\"}").getInt("result"));
        assertNull(p.call("natOpenApp", "{}"));
        assertEquals(BAD, Page.toast());

        assertEquals(0, p.json("natOpenWechat", null).getInt("result"));
        assertEquals(0, p.json("natOpenQQ", "{\"url\":\"mqq://a\"}").getInt("result"));
        install("com.tencent.mobileqq");
        assertEquals(1, p.json("natOpenQQ", "{\"url\":\"mqq://a\"}").getInt("result"));
        assertEquals("mqq://a", a.getNextStartedActivity().getDataString());

        assertEquals(1, p.json("natOpenBrowser", "{\"url\":\"http://127.0.0.1/b\"}").getInt("result"));
        Intent i = a.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1/b", i.getDataString());
        assertNull(p.call("natOpenBrowser", "bad"));
        assertEquals(BAD, Page.toast());

        p.call("natUninstallApp", "{\"package\":\"com.x.game\"}");
        i = a.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:com.x.game", i.getDataString());

        assertEquals(1, p.json("natToPermissionSet", null).getInt("result"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, a.getNextStartedActivity().getAction());
    }

    @Test
    public void permissions() throws Exception {
        Page p = Page.web();
        ShadowActivity a = shadowOf(p.act);
        assertEquals(0, p.json("natCheckPermission", "{\"type\":3}").getInt("state"));
        shadowOf(p.act.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(1, p.json("natCheckPermission", "{\"type\":3}").getInt("state"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(1, p.json("natCheckPermission", "{\"type\":2}").getInt("state"));
        p.act.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), p.act.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(0, p.json("natCheckPermission", "{\"type\":1}").getInt("state"));
        assertNull(p.call("natCheckPermission", "{\"type\":9}"));
        assertEquals(BAD, Page.toast());

        p.call("natReqPermission", "{\"type\":1}");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, a.getNextStartedActivity().getAction());
        p.call("natReqPermission", "{\"type\":2}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, a.getNextStartedActivity().getAction());
        shadowOf(p.act.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        p.call("natReqPermission", "{\"type\":3}");
        Intent ask = a.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertNull(p.call("natReqPermission", "{}"));
        assertEquals(BAD, Page.toast());
    }
}
