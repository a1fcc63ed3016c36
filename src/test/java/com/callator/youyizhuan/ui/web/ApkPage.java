package com.callator.youyizhuan.ui.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.ui.WebActivity;
import com.jsbridge.TbsBridgeWebView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** An apk on 127.0.0.1 (Range honoured; held after HALF bytes while gate is set) and a page on WebJsBridge. */
public class ApkPage {
    public static final int SIZE = 128 * 1024, HALF = SIZE / 2;
    public final byte[] apk = new byte[SIZE];
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public volatile CountDownLatch gate;
    public final WebActivity act;
    final HttpServer server;
    final TbsBridgeWebView bridge;
    final TbsBridgeWebView.Client client;

    public ApkPage() throws Exception {
        new Random(1).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (!ex.getRequestURI().getPath().equals("/game.apk")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
                ex.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
                try (OutputStream os = ex.getResponseBody()) {
                    CountDownLatch g = gate;
                    if (from == 0 && g != null) {
                        os.write(apk, 0, HALF);
                        os.flush();
                        g.await();
                        from = HALF;
                    }
                    os.write(apk, from, SIZE - from);
                } catch (Exception ignored) {
                }
            }
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // FileProvider keeps the roots of the first test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppConfig.loginInfo = new tagLoginInfor();
        AppConfig.channel = "from110";
        act = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        bridge = (TbsBridgeWebView) ((ViewWeb) act.findViewById(R.id.webView)).getChildAt(0);
        client = new TbsBridgeWebView.Client(bridge);
        client.onPageFinished(bridge, "about:blank");
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The page calls a native handler. */
    public void call(String handler, String data) throws Exception {
        JSONObject msg = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "cb");
        client.shouldOverrideUrlLoading(bridge, TbsBridgeWebView.RETURN_URL
                + URLEncoder.encode(new JSONArray().put(msg).toString(), "UTF-8"));
    }

    /** The last message native sent to the page. */
    public JSONObject last() throws Exception {
        String js = shadowOf((android.webkit.WebView) bridge.getView()).getLastLoadedUrl();
        js = js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
        return new JSONObject(js.replace("\\'", "'").replace("\\\\", "\\"));
    }

    /** The data of the last message: an answer or a call of the page's function. */
    public JSONObject data() throws Exception {
        JSONObject m = last();
        return new JSONObject(m.has("responseData") ? m.getString("responseData") : m.getString("data"));
    }

    public JSONObject answer(String handler, String data) throws Exception {
        call(handler, data);
        return data();
    }

    public static void until(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        if (gate != null) gate.countDown();
        server.stop(0);
    }
}
