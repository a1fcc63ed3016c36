/*
 * Holds the loader settings: the disk cache, extra URL params, and the pool size, priority and
 * queue order that LoaderEngine reads when it builds its executor.
 */
package com.fc.tjlib.imageloader.core;

import java.io.File;
import java.util.Map;

public class LoaderConfiguration {

	public final DiskCache diskCache;
	/**
	 * Query params added to every download url; none by default.
	 */
	public Map<String, String> urlParams;
	int threadPoolSize = 3;
	/**
	 * Priority 5 − 2 = 3.
	 */
	int threadPriority = Thread.NORM_PRIORITY - 2;
	QueueProcessingType tasksProcessingType = QueueProcessingType.FIFO;

	public LoaderConfiguration(File cacheDir) {
		this.diskCache = new DiskCache(cacheDir);
	}

	public static class DiskCache {

		private final File dir;

		DiskCache(File dir) {
			this.dir = dir;
		}

		/**
		 * The cache file of uri, whether it exists yet or not.
		 */
		public File get(String uri) {
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Files are named by the decimal hashCode of the uri, so a uri always maps to the same
			// file, and the folder is created on demand.
			return new File(dir, String.valueOf(uri.hashCode()));
		}
	}
}
