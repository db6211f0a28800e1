/*
 * Builds thread factories that name threads from a format and a counter. Each thread is recorded
 * by name in a map shared by every factory of one builder.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads by a format and a counter, and keeps the threads it made.
 */
public class ThreadFactoryBuilder {
    private final String nameFormat;
    private boolean daemon = false;
    private final Map<String, Thread> records = new ConcurrentHashMap<>();

    public ThreadFactoryBuilder(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    public ThreadFactoryBuilder setDaemon(boolean daemon) {
        this.daemon = daemon;
        return this;
    }

    public ThreadFactory build() {
        // Each build starts its own count at 0, so a format of "io-%d" names threads io-0, io-1
        // and so on.
        final AtomicInteger count = new AtomicInteger(0);
        // Read when build is called; a later setDaemon affects only later builds.
        final boolean daemon = this.daemon;
        return runnable -> {
            Thread thread = new Thread(runnable, String.format(nameFormat, count.getAndIncrement()));
            thread.setDaemon(daemon);
            // Entries are never removed, and a repeated name replaces the older thread.
            records.put(thread.getName(), thread);
            return thread;
        };
    }

    public Map<String, Thread> getRecords() {
        return records;
    }
}
