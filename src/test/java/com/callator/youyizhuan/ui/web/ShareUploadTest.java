/*
 * Tests natShare, and natSaveWebPic from a data URL, from non-image data, from an HTTP download
 * and from a long press. It also covers the web chrome file chooser through cropping in
 * ImgCutActivity. Native graphics mode makes Bitmap.compress produce real PNG bytes. pick() opens
 * the chooser with a callback that stores its value in got, preset to "none" so a callback that
 * never ran differs from one given null.
 */
package com.callator.youyizhuan.ui.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.ui.crop.ImgCutActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Share, save a picture; page file upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareUploadTest {
    static final String SAVED = "图片已保存到相册", FAILED = "图片保存失败";

    @Test
    public void share() throws Exception {
        Page p = Page.web();
        p.call("natShare", "{\"title\":\"t\",\"text\":\"快来\",\"url\":\"http://127.0.0.1/s\"}");
        // The share goes out as a chooser started for result, with the send intent inside
        // EXTRA_INTENT and text and url joined by a newline.
        Intent chooser = shadowOf(p.act).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("快来\nhttp://127.0.0.1/s", send.getStringExtra(Intent.EXTRA_TEXT));
        // The answer comes with the activity result; even a cancelled chooser gives result 1.
        shadowOf(p.act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":1}", p.answer());
        // With neither text nor url the call answers result 0 at once.
        assertEquals("{\"result\":0}", p.call("natShare", "{\"title\":\"t\"}"));
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size, written as PNG at quality 100.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void savePicture() throws Exception {
        Page p = Page.web();
        byte[] img = png(4, 3);
        // NO_WRAP keeps line breaks out of the JSON string.
        String data = "data:image/png;base64," + Base64.encodeToString(img, Base64.NO_WRAP);
        p.call("natSaveWebPic", "{\"pic\":\"" + data + "\"}");
        assertEquals(SAVED, Page.toast());
        // The first insert goes to the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(p.act.getContentResolver()).getInsertStatements().get(0).getUri());
        p.call("natSaveWebPic", "{\"pic\":\"data:text/plain;base64,aGk=\"}");
        assertEquals(FAILED, Page.toast());

        // Port 0 lets the system pick a free port; the handler serves the same PNG bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", ex -> {
            ex.sendResponseHeaders(200, img.length);
            ex.getResponseBody().write(img);
            ex.close();
        });
        server.start();
        p.call("natSaveWebPic", "{\"pic\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/a.png\"}");
        String t = null;
        // The download answers off the main thread, so this polls up to 500 times 10 ms, idling
        // each time, until a toast appears.
        for (int i = 0; i < 500 && t == null; i++) {
            Thread.sleep(10);
            Page.idle();
            t = Page.toast();
        }
        server.stop(0);
        assertEquals(SAVED, t);

        // A long press is played by giving the shadow an image-type hit test carrying the data
        // URL. The listener is read from View's private listener info by reflection and must
        // consume the press.
        shadowOf(p.view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, data));
        Object li = ReflectionHelpers.callInstanceMethod(View.class, p.view, "getListenerInfo");
        assertTrue(ReflectionHelpers.<View.OnLongClickListener>getField(li, "mOnLongClickListener").onLongClick(p.view));
        assertEquals(SAVED, Page.toast());
    }

    Object got;

    Intent pick(Page p, boolean array) {
        WebChromeClient chrome = shadowOf(p.view).getWebChromeClient();
        got = "none";
        if (array) {
            // The array callback of onShowFileChooser and the single-Uri one of openFileChooser
            // are both covered.
            chrome.onShowFileChooser(p.view, (ValueCallback<Uri[]>) v -> got = v, null);
        } else {
            chrome.openFileChooser((ValueCallback<Uri>) v -> got = v, "image/*", "");
        }
        return shadowOf(p.act).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pickCropAndAnswer() throws Exception {
        Page p = Page.web();
        File picked = new File(p.act.getCacheDir(), "p.png");
        Files.write(picked.toPath(), png(300, 100));
        ShadowActivity a = shadowOf(p.act);
        // An OK pick with a file Uri does not answer yet but starts the crop activity for result.
        a.receiveResult(pick(p, true), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = a.getNextStartedActivityForResult().intent;
        ImgCutActivity c = Robolectric.buildActivity(ImgCutActivity.class, crop).setup().get();
        c.findViewById(R.id.tv_crop_ok).performClick();
        ShadowActivity sc = shadowOf(c);
        assertEquals(Activity.RESULT_OK, sc.getResultCode());
        Uri output = sc.getResultIntent().getData();
        // The crop writes to the Uri the launcher passed as "output".
        assertEquals(crop.getParcelableExtra("output"), output);
        byte[] jpeg = Files.readAllBytes(new File(output.getPath()).toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 300x100 source comes out as a 120x120 JPEG.
        assertEquals("120x120", b.getWidth() + "x" + b.getHeight());
        a.receiveResult(crop, Activity.RESULT_OK, sc.getResultIntent());
        // Passing the crop result back answers the chooser with that one Uri.
        assertArrayEquals(new Uri[]{output}, (Uri[]) got);
    }

    @Test
    public void cancelAndBadPick() throws Exception {
        Page p = Page.web();
        shadowOf(p.act).receiveResult(pick(p, true), Activity.RESULT_CANCELED, null);
        // A cancelled pick answers with an empty array, not null.
        assertEquals(0, ((Uri[]) got).length);
        shadowOf(p.act).receiveResult(pick(p, false), Activity.RESULT_OK, new Intent());
        // An OK result with no data gives the single-Uri callback null.
        assertNull(got);
        // Cropping a file that is not there finishes at once with RESULT_CANCELED.
        Intent crop = new Intent().putExtra("resdata", Uri.parse("file:///no.png"));
        ImgCutActivity c = Robolectric.buildActivity(ImgCutActivity.class, crop).setup().get();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
    }
}
