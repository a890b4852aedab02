package com.allezo.component_common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the pool and a running number, e.g. "INetRequest-1".
 */
public class ThreadFactory implements java.util.concurrent.ThreadFactory {

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String name;

    public ThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
    }
}
