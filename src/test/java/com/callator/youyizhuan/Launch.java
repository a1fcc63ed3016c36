package com.callator.youyizhuan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.web.ViewWeb;
import com.jsbridge.TbsBridgeWebView;

import apiserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/** The device as a phone has it (Robolectric's has no ANDROID_ID and no signed APK), and waiting. */
public class Launch {

    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8e1a9b3d4c70");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        return app;
    }

    public static ApiServer server() throws Exception {
        ApiServer server = ApiServer.start();
        ApiConfig.baseUrl = server.baseUrl();
        return server;
    }

    /** The page sends a message to native through the bridge. */
    public static void page(MainActivity activity, String handler, String data) throws Exception {
        TbsBridgeWebView web = (TbsBridgeWebView) ((ViewWeb) activity.findViewById(R.id.webView)).getChildAt(0);
        JSONArray msg = new JSONArray().put(new JSONObject().put("handlerName", handler).put("data", data));
        new TbsBridgeWebView.Client(web).shouldOverrideUrlLoading(web,
                TbsBridgeWebView.RETURN_URL + URLEncoder.encode(msg.toString(), "UTF-8"));
    }

    public static void grant(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until cond holds (10 s at most). */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens MainActivity and waits for the login. */
    public static ActivityController<MainActivity> login() {
        AppConfig.loginInfo = null;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> AppConfig.loginInfo != null);
        return c;
    }
}
