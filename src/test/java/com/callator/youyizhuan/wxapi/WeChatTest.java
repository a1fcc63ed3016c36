package com.callator.youyizhuan.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.callator.youyizhuan.ui.web.Page;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 5: WeChat login, bind and auth info. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Installs WeChat with the certificate the SDK checks (read from the SDK's class). */
    void installWeChat() throws Exception {
        String cls = new String(getClass().getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), "ISO-8859-1");
        Matcher m = Pattern.compile("308202eb[0-9a-f]+").matcher(cls);
        assertTrue(m.find());
        PackageInfo i = new PackageInfo();
        i.packageName = "com.tencent.mm";
        i.signatures = new Signature[]{new Signature(m.group())};
        shadowOf(app.getPackageManager()).installPackage(i);
    }

    /** The page's request went to WeChat; WeChat answers through the SDK's channel to the entry activity. */
    void answer(int err, String code) {
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        SendAuth.Resp r = new SendAuth.Resp();
        r.errCode = err;
        r.code = code;
        Bundle b = new Bundle();
        r.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        a.bundle = b;
        assertTrue(MMessageActV2.send(app, a));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().isFinishing());
    }

    @Test
    public void bind() throws Exception {
        Page p = Page.web();
        String[][] calls = {{"natUserLogin", "{\"type\":1}"}, {"natWechatBind", null}, {"natWechatInfo", null},
                {"natWechatAuthInfo", null}};
        for (String[] c : calls) {
            assertEquals(-1, p.json(c[0], c[1]).getInt("result"));
        }
        installWeChat();
        assertNull(p.call("natWechatBind", null));
        answer(0, "c0de");
        JSONObject r = new JSONObject(p.answer());
        assertEquals(0, r.getInt("result"));
        assertEquals("c0de", r.getString("err_msg"));
    }

    @Test
    public void deniedAndTokenFailure() throws Exception {
        Page p = Page.web();
        installWeChat();
        p.call("natWechatBind", null);
        answer(-4, null);
        assertEquals(-2, new JSONObject(p.answer()).getInt("result"));

        // full mode: WeChat's token request can't be reached here
        p.call("natUserLogin", "{\"type\":1}");
        answer(0, "c0de");
        for (long end = System.currentTimeMillis() + 10000; p.answer() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            Page.idle();
        }
        assertEquals(-3, new JSONObject(p.answer()).getInt("result"));
    }
}
