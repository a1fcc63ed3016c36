/*
 * Every method goes through a lazily built LoaderEngine whose disk cache sits in an images folder
 * under the app cache dir, so LibInitializer must be initialized before the first call. Prefetches
 * pass a new ImageAware and a listener that only logs. loadImage tries the memory cache first,
 * otherwise asks the engine for the file and, on the main-thread handler, decodes it through
 * getCachedBitmap, which fills the memory cache for later calls.
 */
package common.core.lib.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fc.tjlib.base.LibInitializer;
import com.fc.tjlib.imageloader.core.LoaderConfiguration;
import com.fc.tjlib.imageloader.core.LoaderEngine;

import java.io.File;

import common.core.lib.log.LogUtil;
import common.core.lib.media.listener.ImageLoadListener;
import lib.image.loader.display.aware.ImageAware;
import lib.image.loader.display.listener.LoadingListener;

/**
 * Loads images into views and prefetches images and Lottie json into the disk cache under the
 * app's cache dir.
 */
public class ImageLoader {

    /**
     * Built on first use by getEngine, whose synchronized modifier keeps two threads from creating
     * two engines.
     */
    private static LoaderEngine engine;
    /**
     * Main-looper handler given to the engine so loadImage's listener may touch the view.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One listener shared by all prefetches, and it only logs the outcome.
     */
    private static final LoadingListener prefetchListener = new LoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, String loadedPath) {
            LogUtil.debug("ImageLoader", "cached " + imageUri);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, String failReason) {
            LogUtil.debug("ImageLoader", "cache failed " + imageUri + " " + failReason);
        }
    };

    private static synchronized LoaderEngine getEngine() {
        if (engine == null) {
            // The folder itself is created by the disk cache the first time a file is asked for.
            File dir = new File(LibInitializer.getContext().getCacheDir(), "images");
            engine = new LoaderEngine(new LoaderConfiguration(dir));
        }
        return engine;
    }

    public static String getTempDir() {
        // A separate temp folder under the cache dir, created on first call and returned as an
        // absolute path.
        File dir = new File(LibInitializer.getContext().getCacheDir(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The disk cache file of url, or null when it isn't cached.
     */
    public static File getCachedFile(String url) {
        // diskCache.get always returns a File, so existence alone decides between the file and
        // null.
        File file = getEngine().configuration.diskCache.get(url);
        return file.exists() ? file : null;
    }

    public static Bitmap getCachedBitmap(String url) {
        // Tries memory, then disk, and a disk hit is decoded and put into the memory cache under
        // the same url.
        Bitmap bitmap = getEngine().getMemoryCache().getBitmap(url);
        if (bitmap == null) {
            File file = getCachedFile(url);
            if (file != null) {
                // decodeFile yields null when the bytes aren't a decodable image, and then the
                // caller gets null.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                getEngine().getMemoryCache().putBitmap(url, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Both checks only test disk presence, because json and images share one cache, so the two
     * names differ only for callers.
     */
    public static boolean isJsonCached(String url) {
        return getCachedFile(url) != null;
    }

    public static boolean isImageCached(String url) {
        return getCachedFile(url) != null;
    }

    /**
     * Fetches url into the disk cache; with a non-empty md5 a file that doesn't match is dropped.
     */
    public static void downloadJson(String url, String md5) {
        // A new ImageAware per call and no handler, and the md5 is forwarded to the engine.
        getEngine().loadFile(url, md5, new ImageAware(), prefetchListener, null);
    }

    public static void downloadImage(String url) {
        // Same as downloadJson without an md5.
        getEngine().loadFile(url, null, new ImageAware(), prefetchListener, null);
    }

    public static void loadImage(String url, ImageView imageView, final ImageLoadListener listener) {
        ImageAware imageAware = new ImageAware(imageView);
        // A memory hit is shown synchronously on the caller's thread without going through the
        // engine's pool.
        Bitmap bitmap = getEngine().getMemoryCache().getBitmap(url);
        if (bitmap != null) {
            // engine is non-null here because getEngine ran just above, and clearing the record
            // means an earlier load for this view no longer counts as its current one.
            engine.clearLoadingKey(imageAware);
            imageView.setImageBitmap(bitmap);
            listener.onLoadComplete(url, imageView, bitmap);
            return;
        }
        // Passing the main handler makes both listener methods run on the main thread, where
        // setting the bitmap on the view is allowed.
        engine.loadFile(url, null, imageAware, new LoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, String loadedPath) {
                // Decoding through getCachedBitmap also stores the bitmap in the memory cache for
                // the next loadImage of this url.
                Bitmap bitmap = getCachedBitmap(imageUri);
                if (bitmap == null) {
                    // A file that downloaded but won't decode is reported as a failure with reason
                    // "decode fail".
                    listener.onLoadFailed(imageUri, view, "decode fail");
                    return;
                }
                ((ImageView) view).setImageBitmap(bitmap);
                listener.onLoadComplete(imageUri, view, bitmap);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, String failReason) {
                listener.onLoadFailed(imageUri, view, failReason);
            }
        }, handler);
    }
}
