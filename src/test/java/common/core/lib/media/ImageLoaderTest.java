/*
 * Serves a 4×3 PNG and a small JSON from a local HttpServer and checks ImageLoader. The tests
 * cover loading into an ImageView with listener callbacks, failing on a 404, prefetching through a
 * redirect into the cache, and caching a JSON download only when its MD5 matches.
 */
package common.core.lib.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fc.tjlib.base.LibInitializer;
import com.sun.net.httpserver.HttpServer;

import common.core.lib.media.listener.ImageLoadListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {
    static final String JSON = "{\"v\":\"5.5.2\",\"layers\":[]}";
    HttpServer server;
    String base;
    /**
     * Counts requests for .json paths, so the MD5 test can tell whether a second download took
     * place.
     */
    AtomicInteger jsonHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        LibInitializer.init(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] body = p.endsWith(".json") ? JSON.getBytes("UTF-8") : png.toByteArray();
            if (p.endsWith(".json")) jsonHits.incrementAndGet();
            // Paths starting with /n get a 404 and /r a 302 to /a.png, where a length of -1 sends
            // no body. All other paths get 200, with the JSON for .json paths and the PNG
            // otherwise.
            if (p.startsWith("/n")) {
                ex.sendResponseHeaders(404, -1);
            } else if (p.startsWith("/r")) {
                ex.getResponseHeaders().set("Location", base + "/a.png");
                ex.sendResponseHeaders(302, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            }
            // Closing the exchange ends it also for the 404 and 302 answers, which never open a
            // body stream.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Idles the main looper, where the loader's callbacks are expected, every 10 ms until the
     * condition holds, and fails after 10 seconds.
     */
    static void await(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.call()) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void loadsIntoView() throws Exception {
        ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
        Bitmap[] got = new Bitmap[1];
        ImageLoader.loadImage(base + "/v.png", iv, new ImageLoadListener() {
            public void onLoadComplete(String uri, View view, Bitmap bmp) { got[0] = bmp; }
            public void onLoadFailed(String uri, View view, String reason) { fail(reason); }
        });
        await(() -> got[0] != null);
        assertEquals(4, got[0].getWidth());
        // The view must show the very bitmap handed to the listener.
        assertSame(got[0], ((BitmapDrawable) iv.getDrawable()).getBitmap());
        String[] failed = new String[1];
        ImageLoader.loadImage(base + "/n.png", new ImageView(RuntimeEnvironment.getApplication()), new ImageLoadListener() {
            public void onLoadComplete(String uri, View view, Bitmap bmp) { fail(); }
            public void onLoadFailed(String uri, View view, String reason) { failed[0] = uri; }
        });
        // A 404 must reach onLoadFailed with the uri and never reach onLoadComplete.
        await(() -> failed[0] != null);
    }

    @Test
    public void prefetchFollowsRedirectAndIsCached() throws Exception {
        String url = base + "/r.png";
        assertFalse(ImageLoader.isImageCached(url));
        ImageLoader.downloadImage(url);
        // downloadImage returns before the file arrives, so the test polls the cache. /r.png
        // redirects to /a.png, and a cached height of 3 shows the PNG was stored.
        await(() -> ImageLoader.isImageCached(url));
        assertEquals(3, ImageLoader.getCachedBitmap(url).getHeight());
    }

    @Test
    public void wrongMd5LeavesNothingThenRightMd5Caches() throws Exception {
        String url = base + "/w.json";
        // A digest of 0123 cannot match the served JSON, so nothing may be cached after this first
        // hit.
        ImageLoader.downloadJson(url, "0123");
        await(() -> jsonHits.get() == 1);
        // runs after the first task (same uri lock); it downloads again only if nothing was cached
        ImageLoader.downloadJson(url, "da63a9f619f112ccc7af9fcb91c0cd1a");
        await(() -> ImageLoader.isJsonCached(url));
        // Two hits show the second task fetched the file again instead of reusing anything from
        // the first.
        assertEquals(2, jsonHits.get());
        assertEquals(JSON, new String(Files.readAllBytes(ImageLoader.getCachedFile(url).toPath()), "UTF-8"));
    }
}
