/*
 * Keeps one process-wide cached thread pool in an eagerly built singleton. Every
 * getInstance().getExecutor() caller submits to that same pool, which creates threads on demand
 * and reuses idle ones.
 */
package core.lib.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background executor the app and the library share.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
