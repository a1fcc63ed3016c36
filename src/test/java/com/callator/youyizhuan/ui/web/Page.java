/*
 * Plays the page's side of the JS bridge by hand, as the shadow WebView runs no script: the
 * constructor finds the inner android WebView and its client, load feeds that client the start and
 * finish callbacks, call sends one message through shouldOverrideUrlLoading and idles the main
 * looper, and answer parses the last javascript URL loaded. The counter n ties an answer to the
 * latest call only.
 */
package com.callator.youyizhuan.ui.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.WebActivity;
import com.jsbridge.TbsBridgeWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** A ViewWeb in an activity; the page is played through the web view's client. */
public class Page {
    static final String URL = "http://127.0.0.1/page";
    public final ActivityController<? extends BaseActivity> ctl;
    public final BaseActivity act;
    public final ViewWeb web;
    public final android.webkit.WebView view;
    private final android.webkit.WebViewClient client;
    /**
     * Callback counter, raised before use so the first call sends cb1; answer only accepts a
     * response to its current value.
     */
    private int n;

    public Page(Class<? extends BaseActivity> cls, String url, boolean load) {
        ctl = Robolectric.buildActivity(cls, new Intent().putExtra("url", url)).setup();
        act = ctl.get();
        web = act.findViewById(R.id.webView);
        view = (android.webkit.WebView) ((TbsBridgeWebView) web.getChildAt(0)).getView();
        client = shadowOf(view).getWebViewClient();
        if (load) load();
    }

    public static Page web() {
        return new Page(WebActivity.class, URL, true);
    }

    public void load() {
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
    }

    /** The page calls a handler: the answer's data, or null. */
    public String call(String handler, String data) throws Exception {
        JSONObject msg = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "cb" + ++n);
        // A JSON array of one message, UTF-8 URL-encoded after RETURN_URL, is the form the bridge
        // reads from an intercepted URL.
        client.shouldOverrideUrlLoading(view, TbsBridgeWebView.RETURN_URL
                + URLEncoder.encode(new JSONArray().put(msg).toString(), "UTF-8"));
        // Native work posted to the main looper runs only here; reading the answer earlier would
        // see the previous URL.
        idle();
        return answer();
    }

    public JSONObject json(String handler, String data) throws Exception {
        return new JSONObject(call(handler, data));
    }

    public String answer() throws Exception {
        JSONObject m = last();
        return m != null && m.optString("responseId").equals("cb" + n) ? m.getString("responseData") : null;
    }

    public JSONObject last() throws Exception {
        String js = shadowOf(view).getLastLoadedUrl();
        if (js == null || !js.contains("_handleMessageFromNative('")) return null;
        // Keeps the text between the first "('" and the last "')", then undoes the escaping of
        // quotes before that of backslashes.
        js = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        return new JSONObject(js.replace("\\'", "'").replace("\\\\", "\\"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last toast's text; forgets it. */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reset so the next toast() returns null unless a new toast shows.
        ShadowToast.reset();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_title)).getText().toString();
    }
}
