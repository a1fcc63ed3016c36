package com.callator.youyizhuan.floatassistant;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.data.model.tagGameTaskItem;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.ui.web.Page;
import com.fc.tjlib.base.ScreenAdapter;
import common.core.lib.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {
    static final String GAME = "com.game.fish";
    final PrefsHelper ph = PrefsHelper.getInstance();
    ApiServer srv;
    ApiServer.User u = new ApiServer.User();
    ServiceController<FloatService> sc;
    long seq;

    @Before
    public void up() throws Exception {
        srv = ApiServer.start();
        ApiConfig.baseUrl = srv.baseUrl();
        srv.issueToken(u);
        u.state.put("gameTask_101", detail("A:1", "B:1", "C:1"));
        front(GAME);
    }

    @After
    public void down() {
        if (sc != null) sc.destroy();
        srv.stop();
    }

    static JSONObject detail(String... tasks) throws Exception {
        JSONArray t = new JSONArray();
        for (String s : tasks) t.put(new JSONObject().put("Id", s.split(":")[0]).put("Amount", s.split(":")[1]).put("Desc", "升级"));
        return new JSONObject().put("TaskData", t).put("TodayAmount", "2.0")
                .put("AccountInfo", new JSONArray("[{Key:区服,Val:一区},{Key:角色,Val:小鱼},{Key:ID,Val:889}]"))
                .put("RewardData", new JSONArray("[{Desc:达到10级,Amount:1.5}]"));
    }

    void front(String pkg) {
        long now = System.currentTimeMillis();
        UsageStats s = UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000)
                .setLastTimeStamp(now + 3600000).setLastTimeUsed(now + ++seq).build();
        s.mLastEvent = 1;
        shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, s);
    }

    Intent intent(String pkg, String id) {
        return new Intent().putExtra("pkg", pkg).putExtra("token", u.token).putExtra("appId", id).putExtra("appName", "捕鱼");
    }

    List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(sc.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    WindowManager.LayoutParams lp() {
        return (WindowManager.LayoutParams) views().get(0).getLayoutParams();
    }

    static void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!c.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    String text(int id) {
        return ((TextView) views().get(0).findViewById(id)).getText().toString();
    }

    @Test
    public void serviceWatchesGameAndCountsPlay() throws Exception {
        AppConfig.loginInfo = new tagLoginInfor();
        AppConfig.loginInfo.LoginToken = u.token;
        Page p = Page.web();
        String msg = "{\"id\":\"101\",\"package\":\"" + GAME + "\",\"name\":\"捕鱼\"}";
        ShadowSettings.setCanDrawOverlays(false);
        p.call("natStartFloatService", msg);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(p.act).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        p.call("natStartFloatService", msg);
        Intent i = shadowOf(p.act).getNextStartedService();
        assertEquals(u.token, i.getStringExtra("token"));
        sc = Robolectric.buildService(FloatService.class, i).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("【捕鱼】体验中...", n.extras.getString(Notification.EXTRA_TEXT));
        until(() -> { System.out.println("DBG " + views().size() + " " + ph.getInt("gameId_101", 0) + " " + sc.get().getForegroundPackage()); return views().size() == 1 && ph.getInt("gameId_101", 0) >= 3; });
        Configuration land = new Configuration(sc.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        sc.get().onConfigurationChanged(land);
        assertEquals(-ScreenAdapter.dpToPx(31), lp().x);
        front("com.other");
        until(() -> views().isEmpty());
        int ticks = ph.getInt("gameId_101", 0);
        assertEquals("[{\"task_id\":101,\"time\":" + ticks / 2 + "}]", p.call("natGetAppsTime", "{\"task_id\":\"101\"}"));
    }
}
