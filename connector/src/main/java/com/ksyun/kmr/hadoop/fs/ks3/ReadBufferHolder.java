/*
 * Keeps a global byte count of read buffers against a cap. allocate waits for room or times out,
 * and release gives bytes back and wakes waiters.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import java.util.concurrent.TimeUnit;

/**
 * The memory budget that all read buffers share. A capacity below 0 means no cap.
 */
public class ReadBufferHolder {
    private static final Object LOCK = new Object();
    /**
     * Static, so one budget covers every stream; it stays -1, meaning no cap, until initialize is
     * called.
     */
    private static long capacity = -1L;
    private static long used = 0L;

    public static void initialize(long capacity) {
        synchronized (LOCK) {
            ReadBufferHolder.capacity = capacity;
            // Wakes waiters, because a larger cap may now fit them.
            LOCK.notifyAll();
        }
    }

    /**
     * Waits up to the timeout for size bytes to fit under the cap.
     */
    public static byte[] allocate(int size, long timeout, TimeUnit unit)
            throws Ks3OutOfMemoryException, InterruptedException {
        // The deadline is fixed before taking the lock, so time spent waiting for the lock counts
        // too.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (LOCK) {
            // With a capacity of 8 MiB and 6 MiB used, a 4 MiB request waits until at least 2 MiB
            // is released.
            while (capacity >= 0 && used + size > capacity) {
                // toMillis truncates, so less than 1 ms left counts as none and throws; this also
                // keeps wait(0), which waits forever, from being called.
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    throw new Ks3OutOfMemoryException(String.format(
                            "Can not get %d bytes for a read buffer in %d %s, used %d of %d",
                            size, timeout, unit, used, capacity));
                }
                LOCK.wait(left);
            }
            used += size;
        }
        // The array is made outside the lock, after the bytes have been counted.
        return new byte[size];
    }

    public static void release(int size) {
        synchronized (LOCK) {
            used -= size;
            LOCK.notifyAll();
        }
    }
}
