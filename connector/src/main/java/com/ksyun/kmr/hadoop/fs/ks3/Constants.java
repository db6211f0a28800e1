/*
 * Holds the connector's constant defaults, currently only the io pool cap.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

public class Constants {
    /**
     * The cap of the shared io thread pool when fs.ks3.io.thread.pool.maxSize holds no number.
     */
    public static final int DEFAULT_IO_THREAD_POOL_MAX_SIZE = 32;
}
