/*
 * Drives the login flow through MainActivity against a local ApiServer. It covers the
 * advertising-id failure dialogs, a retry after a network error, phone login from the page, and a
 * login after another Sign was posted. dialogTitle and toast read the text of the newest dialog or
 * toast, and dialogTitle first waits for a dialog other than the one passed in. post sends a form
 * straight to the server; it is used both to forward requests and to change the server's state
 * before an activity starts. Each test gets a new server from setUp, which tearDown stops.
 */
package com.callator.youyizhuan.launch;

import static com.callator.youyizhuan.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.provider.Settings;
import android.widget.TextView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.*;
import com.callator.youyizhuan.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;
import common.core.lib.util.PrefsHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.net.*;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    ApiServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = server(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String dialogTitle(Dialog before) throws Exception {
        // Passing the previous dialog keeps the wait from accepting a dialog left over from an
        // earlier step; null accepts any dialog.
        until(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString();
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title)).getText().toString();
    }

    /**
     * Writing the body sends a POST, and the caller must read the response or its code to complete
     * the exchange.
     */
    static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return c;
    }

    @Test
    public void oaidFailuresShowTheirDialogs() throws Exception {
        // With limit_ad_tracking set, login stops at the first dialog.
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("请先开启广告标识，再登陆应用（不知如何开启？请联系QQ客服：12345678）", dialogTitle(null));
        // An empty ANDROID_ID leads to a different failure dialog on the next start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        Dialog last = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("无法获取广告标识，登陆失败，请联系QQ客服：12345678 咨询解决方法", dialogTitle(last));
    }

    @Test
    public void unreachableServerOffersRetryThatResends() throws Exception {
        boolean[] down = {true};
        // A gate server on a free port stands between the app and the login server, so the test
        // can fail requests and then let them through.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", ex -> {
            // While down, the exchange is closed without response headers, which the app reports
            // as a network error.
            if (!down[0]) {
                // Once up, the request body is forwarded to the login endpoint and its reply is
                // copied back with status 200.
                byte[] b = post(server.baseUrl() + "login", new String(ex.getRequestBody().readAllBytes(), "UTF-8"))
                        .getInputStream().readAllBytes();
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        gate.start();
        try {
            ApiConfig.baseUrl = "http://127.0.0.1:" + gate.getAddress().getPort() + "/";
            // Clearing the login info lets the wait below detect the login that the retry makes.
            AppConfig.loginInfo = null;
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("网络异常", dialogTitle(null));
            down[0] = false;
            // Tapping the single button retries, and the gate now forwards the request.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_single_btn).performClick();
            until(() -> AppConfig.loginInfo != null);
        } finally {
            gate.stop(0);
        }
    }

    @Test
    public void pageLogsInByPhoneOtherwiseDataOrServerError() throws Exception {
        // The device login's user is kept so the phone login can be compared with it.
        MainActivity a = login().get();
        String user = AppConfig.loginInfo.IDUser;
        // Cleared so the wait below sees only the phone login.
        AppConfig.loginInfo = null;
        page(a, "natUserLogin", "{\"type\":2,\"phone_number\":\"13800001111\",\"verify_code\":\"2468\"}");
        until(() -> AppConfig.loginInfo != null);
        // The phone login yields a different user from the device login.
        assertNotEquals(user, AppConfig.loginInfo.IDUser);
        // Without verify_code, the page data is rejected with a toast at once, before any request
        // is sent.
        page(a, "natUserLogin", "{\"type\":2,\"phone_number\":\"13800001111\"}");
        assertEquals("交互数据错误", toast());
        // A code the server rejects is reported by a toast only after the reply arrives, hence the
        // wait.
        page(a, "natUserLogin", "{\"type\":2,\"phone_number\":\"13800001111\",\"verify_code\":\"12\"}");
        until(() -> toast().equals("验证码错误"));
    }

    @Test
    public void anotherSignOpensThePortal() throws Exception {
        // Posts a login for this package with another Sign value before the activity starts;
        // getResponseCode completes the request.
        post(server.baseUrl() + "login", "PackageName=" + app.getPackageName() + "&Sign=0badc0de").getResponseCode();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The portal opens as a new activity once the login answer arrives.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("http://www.app-portal.example/", shadowOf(a).getNextStartedActivity().getDataString());
        // No login token is kept in this case.
        assertEquals("", PrefsHelper.getInstance().getString(PrefKeys.loginToken, ""));
    }
}
