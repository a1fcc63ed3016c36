/*
 * Shared setup for the start tests. It prepares the device state the app reads at launch, starts
 * the local API server and points ApiConfig.baseUrl at it. It also offers helpers that open
 * MainActivity, wait on the main looper and push messages into the page bridge. Call server before
 * login so that the login goes to the local server.
 */
package com.callator.youyizhuan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.callator.youyizhuan.config.*;
import com.callator.youyizhuan.ui.MainActivity;
import com.jsbridge.TbsBridgeWebView;

import apiserver.ApiServer;

import org.json.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

public class Launch {

    /** The API server, and a device as phones are (with ANDROID_ID, a signed APK), granted or not. */
    public static ApiServer server(boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the app a non-empty ANDROID_ID to read at launch.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8e1a9b3d4c70");
        // Installs a signature on the app's package info, so reading the signing certificate, as
        // SignUtil.getSign does, finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ApiServer server = ApiServer.start();
        ApiConfig.baseUrl = server.baseUrl();
        return server;
    }

    public static ApiServer server() throws Exception {
        return server(false);
    }

    /** The launcher's web view. */
    public static TbsBridgeWebView web(MainActivity a) {
        // The webView id names a container; the bridge web view is its first child.
        return (TbsBridgeWebView) ((android.view.ViewGroup) a.findViewById(R.id.webView)).getChildAt(0);
    }

    /** The page sends a message to native through the bridge. */
    public static void page(MainActivity a, String handler, String data) throws Exception {
        TbsBridgeWebView web = web(a);
        JSONArray msg = new JSONArray().put(new JSONObject().put("handlerName", handler).put("data", data));
        // Passing RETURN_URL plus the URL-encoded JSON array to the client's
        // shouldOverrideUrlLoading delivers the message as if the page had navigated to it, with
        // no script running.
        new TbsBridgeWebView.Client(web).shouldOverrideUrlLoading(web,
                TbsBridgeWebView.RETURN_URL + URLEncoder.encode(msg.toString(), "UTF-8"));
    }

    /** Runs the main looper until cond holds (20 s at most). */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        // Each round checks the condition, idles the main looper, then sleeps 5 ms so work on
        // other threads can post back. Past 20 s the assertion fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Opens MainActivity and waits for the login. */
    public static ActivityController<MainActivity> login() throws InterruptedException {
        // Clearing loginInfo first makes the wait end on this launch's login, not on a value left
        // over from an earlier one.
        AppConfig.loginInfo = null;
        // setup() takes the activity through create, start and resume, which begins the login.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> AppConfig.loginInfo != null);
        return c;
    }
}
