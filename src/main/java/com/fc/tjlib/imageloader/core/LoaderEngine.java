/*
 * loadFile records which uri each target asked for, keyed by the target's id, then queues a
 * LoadFileTask on a pool built from the configuration, handing it the engine, the handler and a
 * lock shared by all loads of that uri. getLoadingKey and clearLoadingKey let callers read or drop
 * that record. runTask sends other work to a separate cached executor, and one MemoryCache is
 * shared by every user of the engine.
 */
package com.fc.tjlib.imageloader.core;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import lib.image.loader.display.aware.ImageAware;
import lib.image.loader.display.listener.LoadingListener;

/**
 * Runs the load tasks and keeps the key each target is loading, so a newer load for the same view
 * cancels the older one.
 */
public class LoaderEngine {

	public final LoaderConfiguration configuration;
	private final MemoryCache memoryCache = new MemoryCache();
	private final Executor taskExecutor;
	private final Executor taskDistributor;
	/**
	 * Wrapped by Collections.synchronizedMap so calls from different threads don't interleave, and
	 * a later put for the same id replaces the earlier uri.
	 */
	private final Map<Integer, String> cacheKeysForImageAwares = Collections.synchronizedMap(new HashMap<Integer, String>());
	/**
	 * Holds one lock per distinct uri, created on first use and then kept, and is guarded by
	 * synchronizing on the map itself.
	 */
	private final Map<String, ReentrantLock> uriLocks = new HashMap<String, ReentrantLock>();

	public LoaderEngine(LoaderConfiguration configuration) {
		this.configuration = configuration;
		taskExecutor = ExecutorFactory.createExecutor(configuration.threadPoolSize, configuration.threadPriority, configuration.tasksProcessingType);
		taskDistributor = ExecutorFactory.createCachedExecutor();
	}

	/**
	 * Downloads uri into the disk cache unless it is there. The listener runs on handler, or on a
	 * pool thread when handler is null.
	 */
	public void loadFile(String uri, String expectedMd5, ImageAware imageAware, LoadingListener listener, Handler handler) {
		// Recorded before the task is queued, so the key is in place by the time the task starts.
		cacheKeysForImageAwares.put(imageAware.getId(), uri);
		// Each call queues a new task even while the same uri is loading, and such tasks share the
		// lock from getLockForUri.
		taskExecutor.execute(new LoadFileTask(this, handler, uri, expectedMd5, imageAware, uri, listener, getLockForUri(uri)));
	}

	public MemoryCache getMemoryCache() {
		return memoryCache;
	}

	public String getLoadingKey(ImageAware imageAware) {
		return cacheKeysForImageAwares.get(imageAware.getId());
	}

	public void clearLoadingKey(ImageAware imageAware) {
		cacheKeysForImageAwares.remove(imageAware.getId());
	}

	void runTask(Runnable task) {
		taskDistributor.execute(task);
	}

	private ReentrantLock getLockForUri(String uri) {
		// The lookup and insert run under one monitor, so two threads asking for a new uri receive
		// the same ReentrantLock.
		synchronized (uriLocks) {
			ReentrantLock lock = uriLocks.get(uri);
			if (lock == null) {
				lock = new ReentrantLock();
				uriLocks.put(uri, lock);
			}
			return lock;
		}
	}
}
