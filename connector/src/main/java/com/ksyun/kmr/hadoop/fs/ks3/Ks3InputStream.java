/*
 * Serves positioned reads of one object from a queue of consecutive byte ranges. Each range is
 * fetched by a task on a shared pool into memory taken from ReadBufferHolder. A read waits on the
 * head range that holds the position, copies from it and tops the queue up. A seek drops the
 * ranges the new position leaves behind, and whichever of the task or the stream finishes last
 * frees a range's memory.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads an object through a queue of consecutive blocks, each filled by a Ks3FileReadTask on the
 * shared io pool, up to fs.ks3.read.ahead.queue.size blocks ahead of the position.
 */
public class Ks3InputStream extends FSInputStream {
    private static final Logger LOG = LoggerFactory.getLogger(Ks3InputStream.class);

    private final Configuration conf;
    private final String key;
    private final long contentLength;
    private final Ks3FileSystemStore store;
    private final FileSystem.Statistics statistics;
    private final ExecutorService boundedIOThreadPool;
    private final int blockSize;
    private final int queueSize;
    private final int socketErrMaxRetryTimes;
    /**
     * Shared with every read task, so each task can see that the stream has closed.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final LinkedList<ReadBuffer> queue = new LinkedList<>();
    private final byte[] oneByte = new byte[1];
    private long position = 0;
    // Start of the next block to queue.
    private long nextStart = 0;

    public Ks3InputStream(Configuration conf, String key, long contentLength, Ks3FileSystemStore store,
                          FileSystem.Statistics statistics, ExecutorService boundedIOThreadPool) {
        this.conf = conf;
        this.key = key;
        this.contentLength = contentLength;
        this.store = store;
        this.statistics = statistics;
        this.boundedIOThreadPool = boundedIOThreadPool;
        this.blockSize = conf.getInt("fs.ks3.read.block.size", 4 * 1024 * 1024);
        this.queueSize = conf.getInt("fs.ks3.read.ahead.queue.size", 10);
        this.socketErrMaxRetryTimes = conf.getInt("fs.ks3.read.socket.error.max.retry.times", 3);
    }

    @Override
    public synchronized int read() throws IOException {
        // Returns -1 at the end, and otherwise the byte as 0 to 255, so a byte of 0xff is not
        // taken for the end.
        return read(oneByte, 0, 1) <= 0 ? -1 : oneByte[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (closed.get()) {
            throw new IOException("Stream closed: " + key);
        }
        // A seek to contentLength lands here and gives -1 without queueing anything.
        if (position >= contentLength) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        ReadBuffer buffer = currentBuffer();
        // End is inclusive, hence the + 1. With a block from 0 to 4194303 and position 4194000, a
        // len of 1000 copies 304 bytes, and the next read moves on to the next block.
        int n = (int) Math.min(len, buffer.getEnd() - position + 1);
        // The block's array begins at the block's start, so the copy offset is relative to that
        // start.
        System.arraycopy(buffer.getBuffer(), (int) (position - buffer.getStart()), b, off, n);
        position += n;
        if (statistics != null) {
            statistics.incrementBytesRead(n);
        }
        return n;
    }

    /**
     * Waits for the queued block that holds the position, queueing blocks as needed.
     */
    private ReadBuffer currentBuffer() throws IOException {
        dropPassedBuffers();
        // An empty queue means a fresh start or a seek out of range, so queueing restarts at the
        // position, which need not be block aligned.
        if (queue.isEmpty()) {
            nextStart = position;
        }
        // Keeps up to queueSize ranges in flight at or past the position.
        while (queue.size() < queueSize && nextStart < contentLength) {
            // With the default 4 MiB block and a 5000000-byte object, the second range runs from
            // 4194304 to 4999999.
            ReadBuffer buffer = new ReadBuffer(nextStart,
                    Math.min(nextStart + blockSize, contentLength) - 1);
            try {
                boundedIOThreadPool.execute(new Ks3FileReadTask(conf, key, store, buffer,
                        socketErrMaxRetryTimes, closed));
            } catch (RejectedExecutionException e) {
                throw new IOException("Can not read " + key, e);
            }
            // The range is added only after execute accepts it, so a rejected task leaves nothing
            // in the queue.
            queue.add(buffer);
            nextStart = buffer.getEnd() + 1;
        }
        ReadBuffer head = queue.getFirst();
        // Blocks until the head's task signals; later ranges keep loading in the meantime.
        head.await();
        // Any status other than 0 means failure, and the task's IOException is thrown when it set
        // one.
        if (head.status != 0) {
            // dropped, so the next read queues it again
            queue.removeFirst().drop();
            throw head.exception != null ? head.exception : new IOException("Read failed: " + key);
        }
        return head;
    }

    /**
     * Drops the blocks before the position, or all of them when the position lies outside the
     * queued range.
     */
    private void dropPassedBuffers() {
        // With ranges 0-99 and 100-199 queued, a seek to 150 drops the first range. If the
        // position then moves back to 50, the head starts past it and everything is dropped.
        while (!queue.isEmpty() && queue.getFirst().getEnd() < position) {
            queue.removeFirst().drop();
        }
        if (!queue.isEmpty() && queue.getFirst().getStart() > position) {
            dropAll();
        }
    }

    private void dropAll() {
        while (!queue.isEmpty()) {
            queue.removeFirst().drop();
        }
    }

    @Override
    public synchronized void seek(long pos) throws IOException {
        // A pos equal to contentLength is allowed, and reads then give -1.
        if (pos < 0 || pos > contentLength) {
            throw new EOFException("Cannot seek to " + pos + " of " + contentLength + ": " + key);
        }
        position = pos;
        // Dropping here frees the memory of skipped ranges at once instead of at the next read.
        dropPassedBuffers();
    }

    @Override
    public synchronized long getPos() {
        return position;
    }

    @Override
    public boolean seekToNewSource(long targetPos) {
        return false;
    }

    @Override
    public synchronized int available() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, contentLength - position));
    }

    @Override
    public synchronized void close() throws IOException {
        // getAndSet makes close run only once, even when it is called again.
        if (closed.getAndSet(true)) {
            return;
        }
        // Ranges whose task is still running are only marked here; their task frees the memory as
        // it ends.
        dropAll();
        super.close();
        LOG.debug("Closed input stream of {}", key);
    }

    /**
     * The bytes start to end (inclusive) of the object, and the state of the task filling them.
     * The bytes go back to ReadBufferHolder once the task has ended and the stream dropped it.
     */
    public static class ReadBuffer {
        private final long start;
        private final long end;
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Signalled when the task ends; await waits on it.
         */
        private final Condition ended = lock.newCondition();
        private byte[] buffer;
        // 1 while its task runs, 0 done, -1 failed
        private volatile int status = 1;
        private IOException exception;
        /**
         * Together with dropped, this flag decides who frees the bytes. Each side checks the
         * other's flag under synchronized(this), so exactly one of drop and signalAll frees them.
         */
        private volatile boolean taskEnded;
        private boolean dropped;

        public ReadBuffer(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public void lock() {
            lock.lock();
        }

        public void unLock() {
            lock.unlock();
        }

        /**
         * Called once by the task as it ends.
         */
        public void signalAll() {
            // Sets the flag under the same monitor as drop, so a concurrent drop either sees it or
            // is seen here.
            synchronized (this) {
                taskEnded = true;
                if (dropped) {
                    free();
                }
            }
            // Condition.signalAll requires the caller to hold the lock, so the task must call this
            // between lock() and unLock().
            ended.signalAll();
        }

        public void allocate(long timeout, TimeUnit unit) throws Ks3OutOfMemoryException, InterruptedException {
            // The int cast holds because a range is at most one block, and the block size is an
            // int.
            buffer = ReadBufferHolder.allocate((int) (end - start + 1), timeout, unit);
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public byte[] getBuffer() {
            return buffer;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setException(IOException exception) {
            this.exception = exception;
        }

        private void await() throws IOException {
            lock();
            try {
                // Loops because a Condition may wake spuriously.
                while (!taskEnded) {
                    ended.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while reading", e);
            } finally {
                unLock();
            }
        }

        // Does not wait for a running task: the task frees the bytes as it ends.
        private synchronized void drop() {
            dropped = true;
            if (taskEnded) {
                free();
            }
        }

        private void free() {
            // When allocation never happened, nothing was taken from the budget, so nothing is
            // released.
            if (buffer != null) {
                ReadBufferHolder.release(buffer.length);
                buffer = null;
            }
        }
    }
}
