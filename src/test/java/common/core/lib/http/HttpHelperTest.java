/*
 * Runs HttpHelper.request against a local HttpServer and checks what reaches the callback on the
 * main thread: a code-0 envelope's data, or the code and msg for any other code, a 500 status, a
 * body that is not JSON, or a closed port. A second test checks that a cancelled request calls
 * neither callback method.
 */
package common.core.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import common.core.lib.http.callback.HttpCallback;
import common.core.lib.http.model.HttpError;
import common.core.lib.http.model.RequestInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // /ok echoes the raw request body and its Content-Type inside a code-0 envelope, and
            // /err answers code 10030 with a msg; every other path answers the non-JSON text oops,
            // and /500 also gets status 500.
            String out = path.equals("/ok") ? "{\"code\":0,\"msg\":\"\",\"data\":{\"form\":\"" + body + "\",\"type\":\"" + type + "\"}}"
                    : path.equals("/err") ? "{\"code\":10030,\"msg\":\"停服\"}" : "oops";
            byte[] b = out.getBytes("UTF-8");
            ex.sendResponseHeaders(path.equals("/500") ? 500 : 200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** What the callback got, on the main thread: the data or "code msg". */
    static String send(String url, Map<?, ?> params) throws Exception {
        final String[] got = new String[1];
        HttpHelper.request(url, params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                got[0] = data.toString();
            }

            @Override
            public void onFailure(HttpError error, RequestInfo request) {
                assertEquals(url, request.url);
                got[0] = error.getCode() + " " + error.getMessage();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        // Callbacks are posted to the main looper, which Robolectric does not run by itself, so
        // the loop idles it until an answer arrives or 10 seconds pass.
        while (got[0] == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got[0];
    }

    @Test
    public void envelopeCodesAndUnreachableServer() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("Name", "小 a&b");
        JSONObject data = new JSONObject(send(base + "ok", params));
        // The form body is UTF-8 percent-encoded: the Chinese character becomes three bytes, the
        // space becomes + and & becomes %26, so a value cannot split the pairs.
        assertEquals("Name=%E5%B0%8F+a%26b", data.getString("form"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", data.getString("type"));
        assertEquals("10030 停服", send(base + "err", params));
        // A 500 status yields code 500 with a generic msg; the 200 answer oops, which is not JSON,
        // yields code -1.
        assertEquals("500 服务器异常", send(base + "500", params));
        assertEquals("-1 数据错误，请稍后重试", send(base + "bad", params));
        int port;
        // Binding and then closing a socket finds a port where nothing listens, so the connection
        // fails and code 10010 is expected.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        assertEquals("10010 网络异常，请稍后重试", send("http://127.0.0.1:" + port + "/login", params));
    }

    @Test
    public void cancelledRequestIsNotAnswered() throws Exception {
        final int[] calls = new int[1];
        HttpCallback cb = new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                calls[0]++;
            }

            @Override
            public void onFailure(HttpError error, RequestInfo request) {
                calls[0]++;
            }
        };
        // Runs everything queued so far, so the isIdle loop below only notices work this request
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        HttpHelper.cancel(HttpHelper.request(base + "err", null, cb));
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the request's work reaches the main looper and runs, neither method may be
        // called.
        assertEquals(0, calls[0]);
    }
}
