/*
 * Resolves a URI to a local file for the image loader and reports the result to a LoadingListener.
 * It uses the disk cache entry if it exists, otherwise downloads over HTTP, following redirects,
 * into a temp file that is moved into place. All of this runs under a ReentrantLock passed in by
 * the caller. Before and after the work it checks whether the view was collected or the engine now
 * has another loading key for it, and if so it stops without a callback. Callbacks go through the
 * Handler, or through engine.runTask when there is none.
 */
package com.fc.tjlib.imageloader.core;

import android.os.Handler;
import android.text.TextUtils;

import com.fc.tjlib.common.Md5Util;
import com.fc.tjlib.common.UrlBuilder;
import com.fc.tjlib.http.HttpConnector;
import com.fc.tjlib.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;

import common.core.lib.log.LogUtil;
import lib.image.loader.display.aware.ImageAware;
import lib.image.loader.display.listener.LoadingListener;
import lib.image.loader.util.IoUtils;

class LoadFileTask implements Runnable {


	private final LoaderEngine engine;
	private final String uri;
	private final String memoryCacheKey;
	private final ImageAware imageAware;
	private final LoadingListener listener;
	private final Handler handler;
	private final LoaderConfiguration configuration;
	private final String expectedMd5;
	/**
	 * run holds this lock for the whole lookup and download, so tasks given the same lock take
	 * turns.
	 */
	private ReentrantLock lock;

	LoadFileTask( LoaderEngine engine, Handler handler, String uri, String expectedMd5, ImageAware imageAware, String memoryCacheKey, LoadingListener listener, ReentrantLock lock) {
		this.engine = engine;
		this.handler = handler;
		this.configuration = engine.configuration;
		this.uri = uri;
		this.expectedMd5 = expectedMd5;
		this.memoryCacheKey = memoryCacheKey;
		this.imageAware = imageAware;
		this.listener = listener;
		this.lock = lock;
	}

	private void throwIfCollected() throws TaskCancelledException {
		if (isImageAwareCollected()) {
			throw new TaskCancelledException();
		}
	}

	private void throwIfKeyChanged() throws TaskCancelledException {
		if (isKeyChanged()) {
			throw new TaskCancelledException();
		}
	}

	private boolean isThreadInterrupted() {
		// Thread.interrupted clears the flag, so a second check after the same interrupt returns
		// false.
		return Thread.interrupted();
	}

	private boolean isCancelled() {
		return isImageAwareCollected() || isKeyChanged();
	}

	private boolean isImageAwareCollected() {
		return imageAware.isCollected();
	}

	/**
	 * True once the engine's current key for this view differs from the key captured at
	 * construction; memoryCacheKey must be non-null for equals.
	 */
	private boolean isKeyChanged() {
		String currentCacheKey = engine.getLoadingKey(imageAware);
		return !memoryCacheKey.equals(currentCacheKey);
	}

	/**
	 * The download goes to "<path>_tmp". It is renamed onto the cache path only when non-empty and
	 * matching expectedMd5 (or none expected), so a partial file never looks cached. Returns null,
	 * and tells the listener, on any failure.
	 */
	private String resolveFile() throws TaskCancelledException{
		File file = configuration.diskCache.get(uri);
		String loadedPath = null;
		if (file != null && file.exists()) {
			// A cached file is used without downloading, but the task still aborts if the view is
			// gone or rebound.
			throwIfStopped();
			loadedPath =  file.getAbsolutePath();
		}
		if (loadedPath == null) {
			throwIfStopped();
			String tmpForSave = file.getAbsolutePath()+"_tmp";
			try {
				boolean success = downloadTo(uri, tmpForSave);
				if (success) {
					File tmpFile = new File(tmpForSave);
					if (tmpFile.exists() && tmpFile.length() > 0) {
						if(TextUtils.isEmpty(expectedMd5) ||
								Md5Util.fileMd5(tmpFile).equals(expectedMd5)) {
							// If the rename fails, loadedPath stays null and the failure is
							// reported below.
							if(tmpFile.renameTo(file)) {
								loadedPath = file.getAbsolutePath();
							}
						}
					}
				}
				// Another answer than 200, an empty file or a wrong MD5 fails as well.
				if (loadedPath == null) {
					notifyLoadFailed("download gif fail");
				}
			}catch (Exception e) {
				e.printStackTrace();
				notifyLoadFailed("download gif fail");
			}
			// This runs on success too, but after a successful rename the temp name no longer
			// exists, so only leftovers are deleted.
			File tmpFile = new File(tmpForSave);
			if(tmpFile.exists()) {
				tmpFile.delete();
			}
		} else {
			LogUtil.debug("LK_LoadImageTask", "get gif bytes from disk success [" + uri + "]");
		}
		return loadedPath;
	}

	@Override
	public void run() {
		// isLocked only decides whether to log; lock.lock below is what waits.
		if(lock.isLocked()) {
			LogUtil.debug("LK_LoadImageTask", "Image already is loading. Waiting... [" + uri + "]");
		}
		lock.lock();
		String loadedPath;
		try {
			throwIfStopped();
			loadedPath = resolveFile();
			// Returning here still unlocks in finally; resolveFile has already reported the
			// failure.
			if (null ==  loadedPath) return;
			throwIfStopped();
			// A pending interrupt cancels the task, and this check clears the flag.
			throwIfInterrupted();
		} catch (TaskCancelledException e) {
			// onCancelled is empty, so a cancelled task sends no callback.
			onCancelled();
			return;
		}finally {
			lock.unlock();
		}
		// The callback is posted after the lock has been released
		notifyLoadComplete(loadedPath);
	}

	private void notifyLoadFailed(final String message) {
		// Failure is reported only while the thread is not interrupted and the view still wants
		// this key; this check also clears the interrupt flag.
		if (!isThreadInterrupted() && (!isCancelled())) {
			postTask(new Runnable() {
				@Override
				public void run() {
					listener.onLoadingFailed(uri, imageAware.getWrappedView(),message);
				}
			}, handler, engine);
		}
	}

	private void throwIfInterrupted() throws TaskCancelledException {
		if (isThreadInterrupted()) {
			throw new TaskCancelledException();
		}
	}

	private void throwIfStopped() throws TaskCancelledException {
		throwIfCollected();
		throwIfKeyChanged();
	}

	String getUri() {
		return uri;
	}

	private boolean downloadTo(String uri, String filePath) throws Exception {
		InputStream is = null;
		FileOutputStream fo = null;
		HttpURLConnection urlConnection = null;
		try {
			// UrlBuilder adds configuration.urlParams to the URL, while redirect targets are
			// requested exactly as the Location header gives them.
			uri = UrlBuilder.build(configuration.urlParams, uri);
			HttpRequest request = new HttpRequest(uri);
			// 5000 ms replaces the HttpRequest default of 10000.
			request.setTimeout(5000);
			urlConnection = HttpConnector.open(request);
			int responseCode = urlConnection.getResponseCode();
			// Follow redirects
			while(responseCode/100 == 3) {
				request.setUrl(urlConnection.getHeaderField("Location"));
				urlConnection.disconnect();
				urlConnection = HttpConnector.open(request);
				responseCode = urlConnection.getResponseCode();
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = urlConnection.getInputStream();
				fo = new FileOutputStream(filePath);
				int len = -1;
				byte []bytes = new byte[1024];
				// read returns -1 at end of stream; a 0-byte read writes nothing and loops again.
				while((len = is.read(bytes)) >= 0) {
					fo.write(bytes, 0, len);
				}
				return true;
			}
			// Any final code other than 200 returns false, and resolveFile then reports failure.
			return false;
		} finally {
			// Closing in finally releases the file, stream and connection even if the copy throws
			// partway through.
			IoUtils.closeSilently(fo);
			IoUtils.closeSilently(is);
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	private void notifyLoadComplete(final String path) {
		postTask(new Runnable() {
			@Override
			public void run() {
				// Checked again on the handler thread, because the view may be rebound between
				// posting and running; the loading key is cleared only for a completed load.
				if (!isCancelled()) {
					engine.clearLoadingKey(imageAware);
					listener.onLoadingComplete(uri, imageAware.getWrappedView(), path);
				}
			}
		}, handler, engine);
	}

	private static void postTask(Runnable task, Handler targetHandler, LoaderEngine engine) {
		// Without a handler, the callback runs through the engine instead of on the handler's
		// thread.
		if (targetHandler == null) {
			engine.runTask(task);
		} else {
			targetHandler.post(task);
		}
	}


	private class TaskCancelledException extends Exception {
		private static final long serialVersionUID = 108337377724517228L;
	}

	private void onCancelled() {
	}
}
