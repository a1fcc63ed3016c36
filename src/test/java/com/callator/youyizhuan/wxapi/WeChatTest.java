/*
 * Tests WeChat login, bind and auth info through page handlers, with WeChatServer answering
 * WeChat's API and the SDK's response delivered by hand to WXEntryActivity. setUp sends https
 * requests for WeChat's API host to WeChatServer. The factory can be set only once per JVM, so its
 * handler reads the target from a system property on every connection, and later tests' servers
 * still apply. installWeChat makes the SDK see WeChat installed, answer checks the request and
 * replies, and answerOf waits for answers that need a network exchange.
 */
package com.callator.youyizhuan.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.callator.youyizhuan.Launch;
import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.web.Page;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import apiserver.ApiServer;
import apiserver.WeChatServer;
import common.core.base.security.codec.EncodeUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** WeChat login, bind and auth info. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    final Application app = RuntimeEnvironment.getApplication();
    WeChatServer wx;

    /**
     * The setting "wechat.api" points WeChat's fixed https address at the stand-in; other https
     * addresses keep the JVM's own handler.
     */
    @Before
    public void setUp() throws Exception {
        wx = WeChatServer.start();
        System.setProperty("wechat.api", wx.baseUrl());
        // Made before the factory is set, this URL keeps the JVM's https handler. A URL resolved
        // against it with the same protocol inherits that handler and so skips this factory.
        URL https = new URL("https://api.weixin.qq.com/");
        try {
            // Returning null keeps the default handler for every protocol but https.
            URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return (u.getHost().equals("api.weixin.qq.com") ? new URL(System.getProperty("wechat.api") + u.getFile())
                            : new URL(https, u.toString())).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // once a JVM
        }
    }

    @After
    public void tearDown() {
        wx.stop();
    }

    /** Installs WeChat with the certificate the SDK checks (read from the SDK's class). */
    void installWeChat() throws Exception {
        // ISO-8859-1 maps each byte to one char, so the regex can scan the class bytes as text.
        String cls = new String(getClass().getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), "ISO-8859-1");
        Matcher m = Pattern.compile("308202eb[0-9a-f]+").matcher(cls);
        assertTrue(m.find());
        PackageInfo i = new PackageInfo();
        i.packageName = "com.tencent.mm";
        // The matched hex text becomes the package's signature.
        i.signatures = new Signature[]{new Signature(m.group())};
        shadowOf(app.getPackageManager()).installPackage(i);
    }

    /** The page's request went to WeChat; WeChat answers through the SDK's channel to the entry activity. */
    void answer(int err, String code) {
        // The request must have started an activity in WeChat's package.
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        SendAuth.Resp r = new SendAuth.Resp();
        r.errCode = err;
        r.code = code;
        Bundle b = new Bundle();
        r.toBundle(b);
        // The bundle carries the SendAuth fields plus this token key. send then starts this app's
        // entry activity, built here from that intent, which must finish after handling it.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        a.bundle = b;
        assertTrue(MMessageActV2.send(app, a));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().isFinishing());
    }

    /** The page's answer once the exchange with WeChat's server is done. */
    static String answerOf(Page p) throws Exception {
        // Polls up to 10 seconds, idling the main looper each round, as the answer comes after
        // WeChat's server replies.
        for (long end = System.currentTimeMillis() + 10000; p.answer() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            Page.idle();
        }
        return p.answer();
    }

    @Test
    public void loginAsTheWeChatUserOnThePagesActivity() throws Exception {
        ApiServer api = Launch.server(true);
        try {
            MainActivity a = Launch.login().get();
            String deviceUser = AppConfig.loginInfo.IDUser;
            installWeChat();
            wx.approve("c0de", "oWx7", "uWx7", "小明", "http://127.0.0.1/head.png");
            // the login after WeChat's answer can't reach the server: the retry is offered on the page's activity
            ApiConfig.baseUrl = "http://127.0.0.1:9/";
            // Kept so the wait below ends on a new dialog, whose base context must be the main
            // activity, not the application.
            Dialog before = ShadowDialog.getLatestDialog();
            Launch.page(a, "natUserLogin", "{\"type\":1}");
            answer(0, "c0de");
            Launch.until(() -> ShadowDialog.getLatestDialog() != before);
            assertSame(a, ((android.content.ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

            ApiConfig.baseUrl = api.baseUrl();
            wx.approve("c0de2", "oWx7", "uWx7", "小明", "http://127.0.0.1/head.png");
            // Cleared so the wait can see the new login arrive.
            AppConfig.loginInfo = null;
            Launch.page(a, "natUserLogin", "{\"type\":1}");
            answer(0, "c0de2");
            Launch.until(() -> AppConfig.loginInfo != null);
            // The WeChat login replaces the device user and reloads the page with the new user id.
            assertNotEquals(deviceUser, AppConfig.loginInfo.IDUser);
            assertEquals(api.baseUrl() + "page?user=" + AppConfig.loginInfo.IDUser, Launch.web(a).getUrl());

            // auth info: the page gets the user's info, encoded
            Page p = Page.web();
            wx.approve("c0de3", "oWx7", "uWx7", "小明", "http://127.0.0.1/head.png");
            p.call("natWechatAuthInfo", null);
            answer(0, "c0de3");
            String info = "{\"OpenId\":\"oWx7\",\"UnionId\":\"uWx7\",\"NickName\":\"小明\",\"HeadUrl\":\"http:\\/\\/127.0.0.1\\/head.png\"}";
            JSONObject r = new JSONObject(answerOf(p));
            assertEquals(0, r.getInt("result"));
            // The info JSON is Base64 encoded without wrapping, then passed through EncodeUtil,
            // and sent in err_msg.
            assertEquals(EncodeUtil.encode(Base64.encodeToString(info.getBytes("UTF-8"), Base64.NO_WRAP)), r.getString("err_msg"));
        } finally {
            api.stop();
        }
    }

    @Test
    public void bind() throws Exception {
        Page p = Page.web();
        String[][] calls = {{"natUserLogin", "{\"type\":1}"}, {"natWechatBind", null}, {"natWechatInfo", null},
                {"natWechatAuthInfo", null}};
        // With WeChat not installed, every WeChat handler answers -1 at once.
        for (String[] c : calls) {
            assertEquals(-1, p.json(c[0], c[1]).getInt("result"));
        }
        installWeChat();
        // Once installed, bind waits for WeChat and answers nothing at once.
        assertNull(p.call("natWechatBind", null));
        answer(0, "c0de");
        JSONObject r = new JSONObject(p.answer());
        assertEquals(0, r.getInt("result"));
        // Bind answers the code itself in err_msg.
        assertEquals("c0de", r.getString("err_msg"));
    }

    @Test
    public void deniedAndTokenFailure() throws Exception {
        Page p = Page.web();
        installWeChat();
        p.call("natWechatBind", null);
        answer(-4, null);
        // errCode -4 answers result -2.
        assertEquals(-2, new JSONObject(p.answer()).getInt("result"));

        // full mode: WeChat does not know the code
        p.call("natUserLogin", "{\"type\":1}");
        // A code WeChat's server doesn't know answers -3 after the exchange.
        answer(0, "unknown");
        assertEquals(-3, new JSONObject(answerOf(p)).getInt("result"));
    }
}
