/*
 * Two-level in-memory bitmap cache. An LruCache capped at 1 MiB of bitmap bytes holds strong
 * references, and entries it evicts or replaces move to an access-ordered map of at most 20
 * SoftReferences that the VM may clear under memory pressure. getBitmap checks the strong level
 * first and promotes a live soft entry back into it. Both fields are static, so each construction
 * replaces the caches for all instances.
 */
package com.fc.tjlib.imageloader.core;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {

	private static LruCache<String, Bitmap> strongCache;
	private static LinkedHashMap<String, SoftReference<Bitmap>> softCache;

	MemoryCache() {

		strongCache = new LruCache<String, Bitmap>(1024 * 1024) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap value) {

				if (value != null) {
					// From KITKAT on, the allocation size counts any extra reused buffer; before
					// that, row bytes times height gives the pixel bytes.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						return value.getAllocationByteCount();
					else
						return value.getRowBytes() * value.getHeight();
				}

				return super.sizeOf(key,value);
			}
			
			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {

				// Runs on eviction and when put replaces a key, so the old bitmap stays reachable
				// through a soft reference.
				if (oldValue != null)
					softCache.put(key, new SoftReference<Bitmap>(oldValue));

			}
		};

		softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(20, 0.75f,
				true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, SoftReference<Bitmap>> eldest) {
				if (size() > 20) {
					return true;
				}
				return false;
			}
		};

	}
	
	public Bitmap getBitmap(String key) {

		synchronized (strongCache) {
			Bitmap bitmap = strongCache.get(key);
			if (bitmap != null)
				return bitmap;
		}

		synchronized (softCache) {
			SoftReference<Bitmap> reference = softCache.get(key);
			if (reference != null) {
				Bitmap bitmap = reference.get();
				if (bitmap != null) {
					strongCache.put(key, bitmap);
					softCache.remove(key);
					return bitmap;
				} else {
					// A cleared reference is removed so the map keeps no dead keys.
					softCache.remove(key);
				}
			}
		}
		return null;
	}
	
	public void putBitmap(String key, Bitmap bitmap) {

		if (bitmap == null || TextUtils.isEmpty(key))
			return;
		// entryRemoved writes softCache, so puts hold its lock as the promotion in getBitmap does.
		synchronized (softCache) {
			strongCache.put(key, bitmap);
		}
	}

}
