/*
 * Checks the native handlers a page reaches through Page.call: dialogs, toast, loading overlay,
 * status bar, copy, reload, new windows, restart and exit, and the back key of DialogWebActivity.
 * A natShowDialog call answers nothing at once, and its answer is loaded when a button is clicked.
 * So dialog() asserts the null, and click() reads Page.answer after the dismissal. Since answer
 * matches the latest callback id, each click must follow the call that opened that dialog.
 */
package com.callator.youyizhuan.ui.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.ui.WebActivity;
import com.callator.youyizhuan.video.yl.DialogWebActivity;
import com.fc.tjlib.base.ScreenAdapter;

import common.core.lib.event.EventCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Page UI; the dialog page. */
@RunWith(RobolectricTestRunner.class)
public class PageUiJsTest {

    static Dialog dialog(Page p, String json) throws Exception {
        // The given fields are joined with three button definitions, the right one red; the call
        // itself must answer null.
        assertNull(p.call("natShowDialog", "{" + json + ",\"btn_one\":{\"text\":\"好\"},"
                + "\"btn_left\":{\"text\":\"否\"},\"btn_right\":{\"text\":\"是\",\"text_color\":\"#ff0000\"}}"));
        return ShadowDialog.getLatestDialog();
    }

    static String click(Page p, Dialog d, int id) throws Exception {
        d.findViewById(id).performClick();
        assertFalse(d.isShowing());
        return p.answer();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void back(Dialog d) {
        // Sends only the down event of the back key.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void dialogs() throws Exception {
        Page p = Page.web();
        Dialog d = dialog(p, "\"type\":2,\"style_title\":{\"text\":\"标题\"},"
                + "\"style_content\":{\"text\":\"<b>内容</b>\",\"is_html\":true,\"gravity\":-1}");
        assertEquals("标题", text(d, R.id.tv_title));
        assertEquals("内容", text(d, R.id.tv_message));
        assertEquals(Color.RED, ((TextView) d.findViewById(R.id.tv_right_btn)).getCurrentTextColor());
        // Without back_enable the back key leaves the dialog open.
        back(d);
        assertTrue(d.isShowing());
        // Button indexes as traced here: right 1, left 0, single -1.
        assertEquals("{\"click_btn_index\":1}", click(p, d, R.id.tv_right_btn));
        assertEquals("{\"click_btn_index\":0}", click(p, dialog(p, "\"type\":2"), R.id.tv_left_btn));
        assertEquals("{\"click_btn_index\":-1}", click(p, dialog(p, "\"type\":1"), R.id.tv_single_btn));
        // a bad colour or a missing button still shows a dialog that answers
        p.call("natShowDialog", "{\"type\":1,\"btn_one\":{\"text\":\"好\",\"text_color\":\"red1\"}}");
        assertEquals("{\"click_btn_index\":-1}", click(p, ShadowDialog.getLatestDialog(), R.id.tv_single_btn));
        p.call("natShowDialog", "{\"type\":2}");
        assertEquals("{\"click_btn_index\":1}", click(p, ShadowDialog.getLatestDialog(), R.id.tv_right_btn));
        // A second type 5 call returns the same Dialog, and back then closes it although that call
        // had no back_enable.
        d = dialog(p, "\"type\":5,\"back_enable\":1");
        assertSame(d, dialog(p, "\"type\":5"));
        back(d);
        assertFalse(d.isShowing());
    }

    @Test
    public void pageUi() throws Exception {
        Page p = Page.web();
        p.call("natShowToast", "{\"msg\":\"你好\"}");
        assertEquals("你好", Page.toast());
        p.call("natShowLoading", "{\"interceptPage\":1}");
        View overlay = p.act.findViewById(R.id.rl_overlay_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // interceptPage 1 both shows the overlay and marks the activity loading.
        assertTrue(p.act.isLoading());
        p.call("natHideLoading", null);
        // Hiding makes the overlay INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // Unparsable data still shows the overlay but marks nothing, so isLoading stays false.
        p.call("natShowLoading", "bad");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(p.act.isLoading());

        p.call("natSetStatusbarColor", "{\"color\":\"#123456\"}");
        // #123456 is taken as opaque, 0xff123456.
        assertEquals(0xff123456, p.act.getWindow().getStatusBarColor());
        p.call("natSetStatusbarColor", "{\"color\":\"red1\"}");
        // An unparsable colour is reported by this toast.
        assertEquals("交互数据错误", Page.toast());
        assertEquals("{\"result\":1}", p.call("natCopyText", "{\"msg\":\"abc\"}"));
        p.call("natWebReload", null);
        assertEquals(1, shadowOf(p.view).getReloadInvocations());
        assertEquals("{\"result\":1}", p.call("natOpenNewWeb", "{\"url\":\"http://127.0.0.1/n\"}"));
        Intent i = shadowOf(p.act).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1/n", i.getStringExtra("url"));
    }

    @Test
    public void restartAndExit() throws Exception {
        // Holds what, arg1 and arg2 of the last event posted to EventCenter.
        int[] got = new int[3];
        EventCenter.getInstance().register((what, arg1, arg2, obj) -> {
            got[0] = what;
            got[1] = arg1;
            got[2] = arg2;
        });
        Page p = Page.web();
        p.call("natRestartApp", "{\"clear_webview_cache\":true}");
        // A true clear_webview_cache arrives as arg1 1.
        assertArrayEquals(new int[]{15, 1, 0}, got);
        p.call("natAtyExit", null);
        assertTrue(p.act.isFinishing());
        // A fresh page, as the first activity is already finishing.
        p = Page.web();
        p.call("natAppExit", null);
        assertTrue(p.act.isFinishing());
    }

    @Test
    public void typeTwoPageGetsBackAfterLoad() throws Exception {
        // Built without load, so the page has reported neither start nor finish.
        Page p = new Page(DialogWebActivity.class, "http://127.0.0.1/claim?type=2", false);
        // A type=2 URL gives the web view a fixed 347 dp height.
        assertEquals(ScreenAdapter.dpToPx(347), p.web.getLayoutParams().height);
        assertNull(p.last());
        p.load();
        // Finishing the load sends wapAtyResume to the page.
        assertEquals("wapAtyResume", p.last().getString("handlerName"));
        // After load, back goes to the page as wapClickBack instead of closing.
        p.act.onBackPressed();
        assertFalse(p.act.isFinishing());
        assertEquals("wapClickBack", p.last().getString("handlerName"));
        // While an intercepting loading overlay shows, back sends the page nothing: the last
        // loaded URL stays the same.
        p.call("natShowLoading", "{\"interceptPage\":1}");
        String last = shadowOf(p.view).getLastLoadedUrl();
        p.act.onBackPressed();
        assertEquals(last, shadowOf(p.view).getLastLoadedUrl());
    }

    @Test
    public void backBeforeLoadCloses() {
        Page p = new Page(DialogWebActivity.class, "http://127.0.0.1/claim?type=1", false);
        // Before the page has loaded, back closes the activity.
        p.act.onBackPressed();
        assertTrue(p.act.isFinishing());
    }
}
