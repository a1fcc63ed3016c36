/*
 * Turns a long-pressed image or a given picture url into a gallery entry and tells the user by
 * toast. handleHitTest narrows the web view's hit-test result to image hits and passes the image
 * source to savePicture. savePicture gets the bytes by decoding a base64 data url on the calling
 * thread, or by downloading an http(s) url on the shared thread pool. Either path ends in save,
 * which checks that the bytes really decode as an image before it inserts them through the content
 * resolver, and the outcome is always shown on the main thread.
 */
package com.callator.youyizhuan.ui.web;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.toast.ToastHelper;
import com.fc.tjlib.http.HttpConnector;
import com.fc.tjlib.http.HttpRequest;
import com.tencent.smtt.sdk.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import core.lib.common.thread.ThreadPoolManager;
import lib.image.loader.util.IoUtils;

/**
 * Saves pictures from the page to the gallery: a long-pressed image, or a picture url the page
 * names (natSaveWebPic).
 */
public class WebViewHelper {

    private BaseActivity activity;

    public WebViewHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean handleHitTest(WebView.HitTestResult result) {
        if (result == null) {
            return false;
        }
        int type = result.getType();
        // Both a plain image and an image inside a link count; the extra holds the image source,
        // and an empty one leaves nothing to save.
        if ((type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && !TextUtils.isEmpty(result.getExtra())) {
            savePicture(result.getExtra());
            return true;
        }
        return false;
    }

    /**
     * An http(s) picture is fetched off the main thread; a data: url is decoded in place.
     */
    public void savePicture(final String url) {
        // Example: "data:image/png;base64,..." has its first comma after the header
        // "data:image/png;base64", which ends with ";base64", so the text after the comma is
        // decoded. A data url without ";base64" leaves bytes null and reports failure.
        if (url.startsWith("data:")) {
            byte[] bytes = null;
            int comma = url.indexOf(',');
            if (comma > 0 && url.substring(0, comma).endsWith(";base64")) {
                try {
                    bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            showResult(save(bytes));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Created here and bound to the main looper, so the toast after the background
            // download is shown on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final boolean saved = save(download(url));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showResult(saved);
                        }
                    });
                }
            });
        } else {
            // Any other scheme fails at once, without a fetch.
            showResult(false);
        }
    }

    private byte[] download(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = HttpConnector.open(new HttpRequest(url));
            // Any status other than 200 yields null, which save reports as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeSilently(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the picture's own bytes into the gallery; what isn't a picture is not saved.
     */
    private boolean save(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed: no pixels are allocated, but outWidth, outHeight and
        // outMimeType are filled in for real image data.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Bytes that are not an image leave the sizes unset, so they are rejected before anything
        // is written.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        String mime = options.outMimeType != null ? options.outMimeType : "image/jpeg";
        ContentValues values = new ContentValues();
        // The extension is the mime subtype: "image/png" gives "IMG_<millis>.png", and an unknown
        // type falls back to "image/jpeg", giving ".jpeg".
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis()
                + "." + mime.substring(mime.indexOf('/') + 1));
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // RELATIVE_PATH exists only from Android 10 (Q); earlier versions store the row in the
        // collection's default folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        OutputStream out = null;
        try {
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            out = activity.getContentResolver().openOutputStream(uri);
            out.write(bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeSilently(out);
        }
    }

    private void showResult(boolean saved) {
        ToastHelper.getInstance().show(saved ? "图片已保存到相册" : "图片保存失败", Toast.LENGTH_SHORT);
    }
}
