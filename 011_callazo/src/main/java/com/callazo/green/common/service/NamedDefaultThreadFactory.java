package com.callazo.green.common.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads as Executors.defaultThreadFactory does, named after the service: name-1, name-2...
 */
public class NamedDefaultThreadFactory implements ThreadFactory
{
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    /**
     * Atomic, so threads made concurrently still get distinct numbers, starting at 1.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String name;

    public NamedDefaultThreadFactory(String name)
    {
        this.name = name;
    }

    public Thread newThread(Runnable r)
    {
        // Keeps the default factory's thread group, non-daemon status and normal priority; only
        // the name is replaced.
        Thread thread = defaultFactory.newThread(r);
        thread.setName(name + "-" + threadNumber.getAndIncrement());
        return thread;
    }
}
