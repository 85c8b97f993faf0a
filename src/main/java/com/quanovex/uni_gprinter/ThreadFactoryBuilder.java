package com.quanovex.uni_gprinter;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that carry the name given to the constructor.
 */
public class ThreadFactoryBuilder implements ThreadFactory {
    private final String name;

    public ThreadFactoryBuilder(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
