/*
 * Drives FloatService, its floating ball and its task panel under Robolectric against the local
 * API server. Each test starts with the server, a token issued to one user, task detail for game
 * 101 stored as that user's server state, and GAME reported by UsageStatsManager as the app in
 * front. The started service counts play ticks into PrefsHelper under gameId_<id>, shows the ball
 * while its game is in front and removes it once another package is. Overlays are read back from
 * Robolectric's window manager shadow.
 */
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
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FloatTest {
    static final String GAME = "com.game.fish";
    final PrefsHelper ph = PrefsHelper.getInstance();
    ApiServer srv;
    /**
     * The user the server answers for. issueToken gives it a token; issuing again later leaves the
     * service holding a token the server refuses, as the end of ballAndPanel shows.
     */
    ApiServer.User u = new ApiServer.User();
    ServiceController<FloatService> sc;
    /**
     * Raised on every front call, so the package passed last always has the newest last-used time.
     */
    long seq;

    @Before
    public void up() throws Exception {
        srv = ApiServer.start();
        ApiConfig.baseUrl = srv.baseUrl();
        srv.issueToken(u);
        // Three tasks for game 101, each with amount 1.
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
        // Each "Id:Amount" string becomes a task; for example, "A:1" gives Id A and Amount "1".
        // The detail also carries today's amount 2.0, three account lines and one reward line.
        for (String s : tasks) t.put(new JSONObject().put("Id", s.split(":")[0]).put("Amount", s.split(":")[1]).put("Desc", "升级"));
        return new JSONObject().put("TaskData", t).put("TodayAmount", "2.0")
                .put("AccountInfo", new JSONArray("[{Key:区服,Val:一区},{Key:角色,Val:小鱼},{Key:ID,Val:889}]"))
                .put("RewardData", new JSONArray("[{Desc:达到10级,Amount:1.5}]"));
    }

    void front(String pkg) {
        long now = System.currentTimeMillis();
        // The stats span from a second ago to an hour ahead, with a last-used time of now plus
        // seq, so a later call replaces the earlier package as the one in front.
        UsageStats s = UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000)
                .setLastTimeStamp(now + 3600000).setLastTimeUsed(now + ++seq).build();
        s.mLastEvent = 1;
        shadowOf((UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, s);
    }

    Intent intent(String pkg, String id) {
        return new Intent().putExtra("pkg", pkg).putExtra("token", u.token).putExtra("appId", id).putExtra("appName", "捕鱼");
    }

    List<View> views() {
        // Narrows the window manager's added views to the ball and the panel layout, the overlays
        // the service adds.
        List<View> l = ((ShadowWindowManagerImpl) Shadow.extract(sc.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return l.stream().filter(v -> v instanceof ViewFloatBall || v instanceof FloatWindowManager.FloatLayout).collect(Collectors.toList());
    }

    WindowManager.LayoutParams lp() {
        // The params of the first overlay. ballAndPanel keeps this object and sees the ball's
        // moves change its x and alpha in place.
        return (WindowManager.LayoutParams) views().get(0).getLayoutParams();
    }

    static void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            // Sleeping lets work off the main thread finish, and idling 20 ms of looper time runs
            // timers that have come due, such as the ball's movement.
            Thread.sleep(20);
            idle(20);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        // The event has down time and event time 0 and no meta state; the views' touch handling
        // here only reads the action and position.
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
        // Without overlay permission, the call opens the system overlay-permission settings
        // instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        p.call("natStartFloatService", msg);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(p.act).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        p.call("natStartFloatService", msg);
        Intent i = shadowOf(p.act).getNextStartedService();
        assertEquals(u.token, i.getStringExtra("token"));
        // The intent the page started is handed to the service controller; startCommand gets flags
        // 0 and start id 1.
        sc = Robolectric.buildService(FloatService.class, i).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("【捕鱼】体验中...", n.extras.getString(Notification.EXTRA_TEXT));
        // Waits until the ball is shown and at least three ticks have been counted.
        until(() -> views().size() == 1 && ph.getInt("gameId_101", 0) >= 3);
        Configuration land = new Configuration(sc.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        sc.get().onConfigurationChanged(land);
        // After rotation to landscape, the ball is expected at x = -31 dp, partly off the left
        // edge.
        assertEquals(-ScreenAdapter.dpToPx(31), lp().x);
        front("com.other");
        until(() -> views().isEmpty());
        int ticks = ph.getInt("gameId_101", 0);
        // natGetAppsTime reports ticks divided by two with integer division; for example, 7 ticks
        // give time 3.
        assertEquals("[{\"task_id\":101,\"time\":" + ticks / 2 + "}]", p.call("natGetAppsTime", "{\"task_id\":\"101\"}"));
    }

    static GameTaskAdapter tasks(View root) {
        return (GameTaskAdapter) ((RecyclerView) root.findViewById(R.id.rv_task_list)).getAdapter();
    }

    static String ids(View root) {
        StringBuilder b = new StringBuilder();
        for (tagGameTaskItem t : tasks(root).getData()) b.append(t.Id);
        return b.toString();
    }

    static void loaded(View root) throws Exception {
        until(() -> root.findViewById(R.id.rl_task_loading).getVisibility() == View.GONE);
    }

    /** The reward lines as they are shown. */
    static StringBuilder rewards(View root) {
        StringBuilder seen = new StringBuilder();
        ((TextView) root.findViewById(R.id.tv_reward_silent_content)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {}
            public void onTextChanged(CharSequence t, int a, int b, int c) { seen.append(t).append('|'); }
            public void afterTextChanged(Editable t) {}
        });
        return seen;
    }

    View tap() {
        View ball = views().get(0);
        touch(ball, ACTION_DOWN, 5, 300);
        touch(ball, ACTION_UP, 5, 300);
        return views().get(0);
    }

    @Test
    public void ballAndPanel() throws Exception {
        sc = Robolectric.buildService(FloatService.class, intent(GAME, "101")).create().startCommand(0, 1);
        until(() -> views().size() == 1);
        View ball = views().get(0);
        WindowManager.LayoutParams lp = lp();
        int w = sc.get().getResources().getDisplayMetrics().widthPixels;
        // The ball starts against the right edge, at the screen width minus 62 dp.
        assertEquals(w - ScreenAdapter.dpToPx(62), lp.x);
        touch(ball, ACTION_DOWN, 300, 300);
        // A drag leftwards by half the screen width, then release. The ball is expected to reach x
        // 0 first, then settle at -31 dp at opacity 0.6.
        touch(ball, ACTION_MOVE, 300 - w / 2f, 310);
        touch(ball, ACTION_UP, 300 - w / 2f, 310);
        until(() -> lp.x == 0);
        until(() -> lp.x == -ScreenAdapter.dpToPx(31) && lp.alpha == 0.6f);

        // Down and up at the same point is a tap, which swaps the ball for the panel as the first
        // overlay.
        View win = tap();
        // The watcher is attached before the load, so every reward line the panel shows is
        // recorded.
        StringBuilder seen = rewards(win);
        loaded(win);
        // Four seconds of looper time let the reward text move from the server's one reward line
        // to the line for today's total.
        idle(4000);
        assertEquals("达到10级|今日获得该游戏奖励|", seen.toString());
        assertEquals("共2.0元", text(R.id.tv_total_2_today));
        ViewGroup left = win.findViewById(R.id.ll_column_left);
        // The three account lines are split two in the left column and one in the right.
        assertEquals(2, left.getChildCount());
        assertEquals(1, ((ViewGroup) views().get(0).findViewById(R.id.ll_column_right)).getChildCount());
        assertEquals("ABC", ids(win));
        tagGameTaskItem a = tasks(win).getData().get(0);
        // Clicking the first account line copies its value, 一区, to the clipboard and shows a
        // confirmation.
        left.getChildAt(0).findViewById(R.id.content).performClick();
        ClipboardManager cm = (ClipboardManager) sc.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("一区", cm.getPrimaryClip().getItemAt(0).getText());
        assertEquals("区服复制成功", text(R.id.tv_popup_info));
        // A touch outside the panel closes it and brings back the same ball view.
        touch(views().get(0), ACTION_OUTSIDE, 0, 0);
        assertSame(ball, views().get(0));

        // The new list reorders, adds and changes tasks. Task A is expected to keep its object and
        // take the new amount 2, so existing items are updated in place.
        u.state.put("gameTask_101", detail("D:1", "A:2", "C:1", "E:1"));
        loaded(win = tap());
        assertEquals("DACE", ids(win));
        assertSame(a, tasks(win).getData().get(1));
        assertEquals("2", a.Amount);
        // Back, pressed down then up, also closes the panel.
        win.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        win.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertSame(ball, views().get(0));

        // After a new token is issued the service still holds the old one; the panel is expected
        // to show the server's error code and that the update failed.
        srv.issueToken(u);
        loaded(tap());
        assertEquals("接口异常（10020）\n数据更新失败", text(R.id.tv_error_info));
    }

    @Test
    public void playRecordsStartEachDayAnew() throws Exception {
        // The saved record time lies two days back, so the stored counts belong to an earlier day.
        ph.putLong("gameRecordTime", System.currentTimeMillis() / 1000 - 2 * 86400);
        ph.putString("gameIDS", "201&202");
        ph.putInt("gameId_201", 40);
        ph.putInt("gameId_202", 30);
        ph.putInt("gameId_20", 50);
        Page p = Page.web();
        // An empty list is expected, because the counts stored under the old record time are not
        // reported.
        assertEquals("[]", p.call("natGetAppsTime", "{}"));
        // today 201, 202, then 20 (part of both ids): each counts from today's play
        String[][] games = {{GAME, "201", "40"}, {"com.game.two", "202", "30"}, {"com.game.three", "20", "50"}};
        // One service plays through all three games in turn.
        for (int i = 0; i < games.length; i++) {
            String[] g = games[i];
            front(g[0]);
            // The first game creates the service; later games reuse it with a new intent and a
            // higher start id.
            sc = sc == null ? Robolectric.buildService(FloatService.class, intent(g[0], g[1])).create() : sc.withIntent(intent(g[0], g[1]));
            sc.startCommand(0, i + 1);
            // Waits until the stored count changes, then checks that it fell below the old value,
            // which shows counting began again from today's play.
            until(() -> ph.getInt("gameId_" + g[1], 0) != Integer.parseInt(g[2]));
            assertTrue(ph.getInt("gameId_" + g[1], 0) < Integer.parseInt(g[2]));
        }
        front("com.other");
        until(() -> views().isEmpty());
        // Today's game ids are joined with & in the order they were played.
        assertEquals("201&202&20", ph.getString("gameIDS", ""));
        JSONArray times = new JSONArray(p.call("natGetAppsTime", "{}"));
        assertEquals(3, times.length());
        for (int i = 0; i < games.length; i++) {
            assertEquals(games[i][1], times.getJSONObject(i).getString("task_id"));
            assertEquals(ph.getInt("gameId_" + games[i][1], 0) / 2, times.getJSONObject(i).getInt("time"));
        }
    }

    @Test
    public void taskListFollowsServer() throws Exception {
        // The panel is built directly, without the service, and set to game 101 with the user's
        // token.
        ViewFloatWindow w = new ViewFloatWindow(RuntimeEnvironment.getApplication());
        w.setTaskParams(u.token, "101");
        StringBuilder seen = rewards(w);
        // Three reward lines that have descriptions only.
        u.state.put("gameTask_101", detail("A:1").put("RewardData", new JSONArray("[{Desc:a},{Desc:b},{Desc:c}]")));
        w.loadTaskDetail();
        loaded(w);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!seen.toString().equals("a|b|")) main.runOneTask(); // a reload while the rotation runs starts it anew
        // This second load comes while the rotation is at b. Its rewards are expected to replace
        // a, b and c, and the rotation to start over with the new reward line.
        u.state.put("gameTask_101", detail("E:1", "F:1"));
        w.loadTaskDetail();
        // Spins without idling until the load posts work to the main looper, failing after 20 s.
        for (long end = System.currentTimeMillis() + 20000; main.isIdle(); Thread.sleep(5)) assertTrue(System.currentTimeMillis() < end);
        loaded(w);
        idle(5000);
        assertEquals("a|b|达到10级|今日获得该游戏奖励|", seen.toString());
        assertEquals("EF", ids(w));
        u.state.put("gameTask_101", detail("Z:1"));
        // Refresh shows the loading layout at once; half a second later the content is visible
        // again with the list still EF, not Z.
        w.findViewById(R.id.tv_task_refresh).performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.rl_task_loading).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, w.findViewById(R.id.rl_reward_content).getVisibility());
        assertEquals("EF", ids(w));
        // An empty task list is expected to clear the shown ids.
        u.state.put("gameTask_101", detail());
        w.loadTaskDetail();
        loaded(w);
        assertEquals("", ids(w));
        // With no state stored for game 101, the panel is expected to show the empty-account
        // layout.
        u.state.remove("gameTask_101");
        w.loadTaskDetail();
        loaded(w);
        assertEquals(View.VISIBLE, w.findViewById(R.id.rl_account_null).getVisibility());
    }
}
