/*
 * Builds thread pools for the image loader: a fixed-size pool whose queue hands out tasks FIFO or
 * LIFO, and a cached pool that grows on demand. Both get their threads from NamedThreadFactory,
 * which names each one prefix + pool number + "-thread-" + thread number, clears the daemon flag
 * and sets a priority.
 */
package com.fc.tjlib.imageloader.core;

import com.fc.tjlib.imageloader.deque.LIFOLinkedBlockingDeque;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorFactory {


	public static Executor createExecutor(int threadPoolSize, int threadPriority, QueueProcessingType tasksProcessingType) {
		boolean lifo = false;
		if (tasksProcessingType == QueueProcessingType.LIFO) {
			lifo = true;
		}
		// With LIFO, the most recently queued task runs first once a thread frees up.
		BlockingQueue<Runnable> taskQueue = lifo ? new LIFOLinkedBlockingDeque<Runnable>() : new LinkedBlockingQueue<Runnable>();
		// Core and maximum sizes are equal, so the pool never grows past threadPoolSize; the 0 ms
		// keep-alive has no effect while core threads may not time out.
		return new ThreadPoolExecutor(threadPoolSize,
				threadPoolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
				createThreadFactory(threadPriority, "fc-pool-"));
	}

	public static Executor createCachedExecutor() {
		return Executors.newCachedThreadPool(createThreadFactory(Thread.NORM_PRIORITY, "fc-pool-d-"));
	}

	private static ThreadFactory createThreadFactory(int threadPriority, String threadNamePrefix) {
		return new NamedThreadFactory(threadPriority, threadNamePrefix);
	}

	private static class NamedThreadFactory implements ThreadFactory {
		/**
		 * Static, so every factory takes the next number: the first might produce
		 * fc-pool-1-thread-N and the next fc-pool-d-2-thread-N.
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final int priority;
		private final ThreadGroup group;
		private final String namePrefix;

		NamedThreadFactory(int threadPriority, String threadNamePrefix) {
			priority = threadPriority;
			// Threads join the group of the thread that created the factory, not the one that
			// later submits tasks.
			group = Thread.currentThread().getThreadGroup();
			namePrefix = threadNamePrefix + poolNumber.getAndIncrement() + "-thread-";
		}

		@Override
		public Thread newThread(Runnable r) {
			// Stack size 0 leaves the choice to the VM; names run ...-thread-1, ...-thread-2 and
			// so on.
			Thread thread = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
			// New threads inherit daemon status from their creator, so it is cleared explicitly.
			if (thread.isDaemon()) {
				thread.setDaemon(false);
			}
			thread.setPriority(priority);
			return thread;
		}
	}
}
