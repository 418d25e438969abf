package com.pelvemex.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new thread after its pool, with a running number: "name-1", "name-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger threadNumber = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + threadNumber.incrementAndGet());
    }

    /**
     * A single named thread for the runnable; the caller starts it.
     */
    public static Thread create(Runnable r, String name) {
        return new Thread(r, name);
    }
}
