package com.quanovex.uni_gprinter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The module's worker pool for connecting and printing. After stopThreadPool the next
 * getInstantiation makes a new pool.
 */
public class ThreadPool {
    private static ThreadPool threadPool;
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder("ThreadPool"));

    private ThreadPool() {
    }

    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addTask(Runnable runnable) {
        executor.execute(runnable);
    }

    public void stopThreadPool() {
        executor.shutdown();
        synchronized (ThreadPool.class) {
            if (threadPool == this) {
                threadPool = null;
            }
        }
    }
}
