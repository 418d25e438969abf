package com.pelvemex.util;

import java.util.concurrent.ThreadFactory;

/**
 * Makes named daemon threads, which do not keep the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final NamedThreadFactory factory;

    public DaemonThreadFactory(String name) {
        this.factory = new NamedThreadFactory(name);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = factory.newThread(r);
        t.setDaemon(true);
        return t;
    }
}
