package com.callator.youyizhuan.launch;

import static com.callator.youyizhuan.ui.web.ApkPage.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.ui.web.ApkPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    ApkPage p;

    @Before
    public void setUp() throws Exception {
        p = new ApkPage();
    }

    @After
    public void tearDown() {
        p.close();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void forcedUpdateShowsProgressInstallsAndCloses() throws Exception {
        p.gate = new CountDownLatch(1);
        p.call("natAppUpdate", "{\"apk_url\":\"" + p.url("game.apk") + "\",\"type\":1}");
        assertEquals("正在获取升级包...0.0%", text(R.id.tv_message));
        until(() -> !text(R.id.tv_message).endsWith("0.0%"));
        assertTrue(text(R.id.tv_message).matches("正在获取升级包\\.\\.\\.\\d+\\.\\d%"));
        p.gate.countDown();
        until(() -> !dialog().isShowing());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(p.act.isFinishing());
    }

    @Test
    public void failedForcedUpdateOffersContinue() throws Exception {
        p.call("natAppUpdate", "{\"apk_url\":\"" + p.url("none.apk") + "\",\"type\":1}");
        Dialog progress = dialog();
        until(() -> dialog() != progress);
        Dialog prompt = dialog();
        assertFalse(progress.isShowing());
        assertEquals("继续下载", text(R.id.tv_left_btn));
        prompt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.findViewById(R.id.tv_right_btn).performClick();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.tv_left_btn).performClick();
        assertFalse(prompt.isShowing());
        Dialog retry = dialog();
        assertTrue(text(R.id.tv_message).startsWith("正在获取升级包"));
        until(() -> dialog() != retry);
        assertEquals(2, p.ranges.size());
        assertTrue(dialog().isShowing());
    }
}
