/*
 * Serves a fixed pseudo-random 128 KiB file over local HTTP for download tests and records each
 * request's Range header. Setting gate makes the next full download stop after HALF bytes until
 * the latch is released, so tests can watch a download in progress; close releases it. The
 * constructor also resets static state that the download code reads. until polls a condition while
 * running Page.idle, so main-thread callbacks can deliver their results.
 */
package com.callator.youyizhuan.ui.web;

import static org.junit.Assert.assertTrue;

import androidx.core.content.FileProvider;

import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.fc.tjlib.apploader.ApkLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** /game.apk on 127.0.0.1 (Range honoured; held after HALF bytes while gate is set), other paths 404. */
public class ApkServer {
    /**
     * 131072 bytes, and half of that is 65536.
     */
    public static final int SIZE = 128 * 1024, HALF = SIZE / 2;
    /**
     * Seeded with 1, so the bytes are the same on every run.
     */
    public final byte[] apk = new byte[SIZE];
    /**
     * Handler threads add while tests read; a request without the header is stored as "null".
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a latch set by the test is seen by the handler threads.
     */
    public volatile CountDownLatch gate;
    final HttpServer server;

    public ApkServer() throws Exception {
        new Random(1).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Only the digits are kept, so "bytes=65536-" gives from = 65536.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (!ex.getRequestURI().getPath().equals("/game.apk")) {
                // A length of -1 sends no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                // Partial answers carry their range, for example bytes 65536-131071/131072.
                if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
                // The length is what remains after from: 131072 for a full request, 65536 from
                // HALF.
                ex.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
                try (OutputStream os = ex.getResponseBody()) {
                    // Read once, so the whole response uses the same latch.
                    CountDownLatch g = gate;
                    // Only full downloads are held; resumed ranges pass straight through.
                    if (from == 0 && g != null) {
                        os.write(apk, 0, HALF);
                        // Flushed so the client receives the first half before the wait.
                        os.flush();
                        g.await();
                        // Writing resumes where the held half ended.
                        from = HALF;
                    }
                    os.write(apk, from, SIZE - from);
                } catch (Exception ignored) {
                }
            }
            ex.close();
        });
        // A cached pool keeps a held download from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Statics another test may have left: FileProvider's roots, the wifi-only flag.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ApkLoader.setWifiOnly(false);
        AppConfig.loginInfo = new tagLoginInfor();
        AppConfig.channel = "from110";
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public static void until(Callable<Boolean> c) throws Exception {
        // The wait fails after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!c.call()) {
            // Idling before each new check runs posted callbacks that may make the condition true.
            Page.idle();
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // A final idle runs whatever the condition's change posted.
        Page.idle();
    }

    public void close() {
        // Releasing the gate lets a held handler finish before the stop.
        if (gate != null) gate.countDown();
        server.stop(0);
    }
}
