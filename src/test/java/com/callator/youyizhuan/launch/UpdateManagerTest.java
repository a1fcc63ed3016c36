/*
 * Drives natAppUpdate with forced updates (type 1) against ApkServer and watches the progress and
 * prompt dialogs. The first test holds the download at half the file with the server's gate, so it
 * can check the progress text, a repeated call, and the install. The second test asks for a
 * missing file to reach the retry prompt. dialog and text always read the newest dialog, so each
 * check sees whichever dialog the update code showed last.
 */
package com.callator.youyizhuan.launch;

import static com.callator.youyizhuan.ui.web.ApkServer.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.ui.web.ApkServer;
import com.callator.youyizhuan.ui.web.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

/** App update through natAppUpdate. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    ApkServer s;
    Page p;

    @Before
    public void setUp() throws Exception {
        s = new ApkServer();
        p = Page.web();
    }

    @After
    public void tearDown() {
        // Closing also releases a held gate, so no download thread stays blocked.
        s.close();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void forcedUpdateShowsProgressInstallsAndCloses() throws Exception {
        // The first full download pauses after HALF bytes until the latch is counted down.
        s.gate = new CountDownLatch(1);
        p.call("natAppUpdate", "{\"apk_url\":\"" + s.url("game.apk") + "\",\"type\":1}");
        // Progress leaves 0.0% once the first half arrives.
        until(() -> !text(R.id.tv_message).endsWith("0.0%"));
        // One decimal place is shown, such as 50.0% for 65536 of 131072 bytes.
        assertTrue(text(R.id.tv_message).matches("正在获取升级包\\.\\.\\.\\d+\\.\\d%"));
        Dialog first = dialog();
        p.call("natAppUpdate", "{\"apk_url\":\"" + s.url("game.apk") + "\",\"type\":1}"); // again while it downloads
        // A second call while the download runs closes the first dialog.
        assertFalse(first.isShowing());
        s.gate.countDown();
        // Releasing the gate lets the download finish, and the dialog hides when it does.
        until(() -> !dialog().isShowing());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The finished file is handed to the installer by its package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A forced update finishes the activity after starting the install.
        assertTrue(p.act.isFinishing());
    }

    @Test
    public void failedForcedUpdateOffersContinue() throws Exception {
        // The server answers 404 for any path but /game.apk, so this download fails.
        p.call("natAppUpdate", "{\"apk_url\":\"" + s.url("none.apk") + "\",\"type\":1}");
        // The failure prompt is the first dialog with a left button.
        until(() -> dialog().findViewById(R.id.tv_left_btn) != null);
        Dialog prompt = dialog();
        assertEquals("继续下载", text(R.id.tv_left_btn));
        // Neither back nor the right button closes a forced update's prompt, as the next assertion
        // shows.
        prompt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt.findViewById(R.id.tv_right_btn).performClick();
        assertTrue(prompt.isShowing());
        // Continue closes the prompt and restarts the download under a new progress dialog.
        prompt.findViewById(R.id.tv_left_btn).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(text(R.id.tv_message).startsWith("正在获取升级包"));
        until(() -> dialog().findViewById(R.id.tv_left_btn) != null);
        // One Range entry per request: the failed download and the retry.
        assertEquals(2, s.ranges.size());
        // The retry failed too and showed a new prompt.
        assertNotSame(prompt, dialog());
        assertTrue(dialog().isShowing());
    }
}
