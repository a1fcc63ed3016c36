/*
 * Tests YLActivity's reward countdown, claim and watch counting against the ApiServer from Launch,
 * whose per-user state map holds videoSeconds. setUp issues a token and logs in as user 9; each
 * test must call open, as tearDown destroys ctl. The countdown is read from timeText and the watch
 * count from WATCH_TIMES in PrefsHelper. The player is driven through the fragment tagged
 * LittleVideoFragment.
 */
package com.callator.youyizhuan.video.yl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.callator.youyizhuan.Launch;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.launch.CacheUtil;
import com.callator.youyizhuan.ui.web.Page;
import com.yilan.sdk.ui.littlevideo.LittleVideoFragment;

import apiserver.ApiServer;
import common.core.lib.event.EventCenter;
import common.core.lib.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class YLVideoTest {
    private ApiServer server;
    private ApiServer.User user = new ApiServer.User();
    private ActivityController<YLActivity> ctl;
    private YLActivity a;

    @Before
    public void setUp() throws Exception {
        server = Launch.server();
        server.issueToken(user);
        AppConfig.loginInfo = new tagLoginInfor();
        AppConfig.loginInfo.IDUser = user.id = "9";
        AppConfig.loginInfo.LoginToken = user.token;
    }

    @After
    public void tearDown() {
        ctl.destroy();
        server.stop();
    }

    private void open(Intent i) {
        ctl = Robolectric.buildActivity(YLActivity.class, i).setup();
        a = ctl.get();
    }

    private String time() {
        return ((TextView) a.findViewById(R.id.timeText)).getText().toString();
    }

    private LittleVideoFragment player() {
        return (LittleVideoFragment) a.getSupportFragmentManager().findFragmentByTag("LittleVideoFragment");
    }

    private static int watched() {
        // -1 means the count was never stored.
        return PrefsHelper.getInstance().getInt(PrefKeys.WATCH_TIMES, -1);
    }

    @Test
    public void watchAndClaim() throws Exception {
        // 29 seconds already counted leaves one, so the countdown opens at 1s.
        user.state.put("videoSeconds", 29);
        Page page = Page.web();
        page.call("natShowYLVideo", "{\"getIngotUrl\":\"http://127.0.0.1/ingot?\",\"signUrl\":\"sign\"}");
        // natShowYLVideo starts YLActivity; that intent, carrying the page's URLs, opens it here.
        open(shadowOf(page.act).getNextStartedActivity());
        Launch.until(() -> time().equals("1s后领福利"));
        // Playing a video runs the last second.
        player().play("v1");
        Launch.until(() -> a.findViewById(R.id.ingotLayout).getVisibility() == View.VISIBLE);
        // Reaching the reward counted one watched video.
        assertEquals(1, watched());
        a.findViewById(R.id.ingotIcon).performClick();
        // The claim goes through the server first, so wait for the started activity.
        Launch.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent d = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogWebActivity.class.getName(), d.getComponent().getClassName());
        // type=2 is appended to getIngotUrl, which ends in "?".
        assertEquals("http://127.0.0.1/ingot?type=2", d.getStringExtra("url"));
        assertEquals(30, user.state.get("videoSeconds"));
        // Event 16 finishes the activity and sets wapBackAction from signUrl.
        EventCenter.getInstance().post(16, 0, 0, null);
        Page.idle();
        assertTrue(a.isFinishing());
        assertEquals("sign", AppConfig.wapBackAction);
    }

    @Test
    public void reloadStartsTheNewCountdownFromTheServersCount() throws Exception {
        user.state.put("videoSeconds", 29);
        open(new Intent().putExtra("url", "http://127.0.0.1/ingot?"));
        Launch.until(() -> time().equals("1s后领福利"));
        player().play("v1");
        Launch.until(() -> a.findViewById(R.id.ingotLayout).getVisibility() == View.VISIBLE);
        // The claim's reload must restart from the server's new count: the wait stops at the first
        // text from 20s to 28s, and that text must be 28s.
        user.state.put("videoSeconds", 0); // the server starts a new round
        a.findViewById(R.id.ingotIcon).performClick();
        Launch.until(() -> time().matches("2[0-8]s后领福利"));
        assertEquals("28s后领福利", time());
    }

    @Test
    public void replayNotCountedAndLeaveDrops() throws Exception {
        open(new Intent());
        Launch.until(() -> time().equals("30s后领福利"));
        player().play("v1");
        Launch.until(() -> time().equals("29s后领福利"));
        // Replaying v1 after it completed leaves the text unchanged over 1.1 s, so a replay adds
        // no time.
        player().complete();
        player().play("v1");
        Thread.sleep(50);
        Page.idle();
        String t = time();
        Thread.sleep(1100);
        Page.idle();
        assertEquals(t, time());
        // A new video counts; back then clears the stored count and sets wapBackAction.
        player().play("v2");
        Launch.until(() -> watched() > 0);
        a.onBackPressed();
        assertEquals(0, watched());
        assertEquals("wapYLVideoBack", AppConfig.wapBackAction);
    }

    @Test
    public void signChecked() throws Exception {
        open(new Intent());
        Launch.until(() -> time().equals("30s后领福利"));
        long t = PrefsHelper.getInstance().getLong(PrefKeys.SERVER_TIME, 0L);
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "actBrushVideoInit").openConnection();
        c.setDoOutput(true);
        // The sign is made for 6 watches while watchTimes says 5, and the server must reject it
        // with code 10040.
        c.getOutputStream().write(("LoginToken=" + user.token + "&watchTimes=5&serverTime=" + t
                + "&sign=" + CacheUtil.makeSign(6, t)).getBytes());
        assertEquals(10040, new JSONObject(new String(c.getInputStream().readAllBytes())).getInt("code"));
        // Five watches stored on the device are picked up by the next opening.
        PrefsHelper.getInstance().putInt(PrefKeys.WATCH_TIMES, 5);
        ctl.destroy();
        AppConfig.wapBackAction = null;
        EventCenter.getInstance().post(16, 0, 0, null); // the closed page hears it no more
        Page.idle();
        assertNull(AppConfig.wapBackAction);
        open(new Intent());
        // Opening with 5 stored watches starts at 25s, 30 − 5, and the stored count goes back to
        // 0.
        Launch.until(() -> time().equals("25s后领福利"));
        assertEquals(0, watched());
    }
}
