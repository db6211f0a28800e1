/*
 * Fills one buffer of a KS3 object read by fetching its byte range on a pooled thread. run holds
 * the buffer's lock throughout, allocates the buffer memory, then calls retrieveBlock, which
 * issues the ranged request and hands the response stream to readFully. Success sets buffer status
 * 0, while any failure goes through setFailResult, which stores status -1 and an IOException. The
 * shared closed flag lets the owning stream cancel a task that has not started yet. The final
 * signalAll wakes whoever waits on the buffer, whatever the outcome.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.ks3.AutoAbortInputStream;
import com.ksyun.ks3.dto.GetObjectResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ks3FileReadTask implements Runnable {
  static final Logger LOG = LoggerFactory.getLogger(Ks3FileReadTask.class);
  private final Configuration conf;
  private final String key;
  private final Ks3FileSystemStore store;

  private final Ks3InputStream.ReadBuffer readBuffer;
  private final int socketErrMaxRetryTimes;
  /**
   * Shared with the owning stream; it is checked once after the lock is taken, not during the
   * transfer.
   */
  private final AtomicBoolean closed;

  private final int speedLimitCount;
  private final long speedToleranceTime;

  public Ks3FileReadTask(Configuration conf, String key, Ks3FileSystemStore store, Ks3InputStream.ReadBuffer readBuffer,
                         int socketErrMaxRetryTimes, AtomicBoolean closed) {
    this.conf = conf;
    this.key = key;
    this.store = store;
    this.readBuffer = readBuffer;
    this.socketErrMaxRetryTimes = socketErrMaxRetryTimes;
    this.closed = closed;
    // Defaults: abort after 50 slow reads, counted only once 60000 ms have passed since the first
    // slow read; a count of 0 or less turns the speed check off.
    this.speedLimitCount = conf.getInt("fs.ks3.read.speed.limit.counts", 50);
    this.speedToleranceTime = conf.getLong("fs.ks3.read.speed.tolerance.time", 60000);
  }


  @Override
  public void run() {
    // Set the context classLoader to the classloader which loaded this class,
    // since the task runs on a pooled thread.
    Thread currentThread = Thread.currentThread();
    LOG.debug("flush task, current classLoader: {}, context ClassLoader: {}", this.getClass().getClassLoader(), currentThread.getContextClassLoader());
    currentThread.setContextClassLoader(this.getClass().getClassLoader());

    try {
      readBuffer.lock();
      if (closed.get()) {
        setFailResult("the input stream has been canceled.", new IOException("the input stream has been canceled."));
        return;
      }

      try {
        readBuffer.allocate(conf.getInt("fs.ks3.read.buffer.allocate.timeout.seconds", 5), TimeUnit.SECONDS);
      } catch (Exception e) {
        setFailResult("allocate read buffer failed.", new IOException(e));
        return;
      }

      boolean needRetry = false;
      // Allows up to socketErrMaxRetryTimes + 1 attempts: only IOExceptions retry, and the attempt
      // whose index exceeds the limit fails the buffer, so a limit of 0 gives a single attempt.
      for (int retryIndex = 1; ; retryIndex++) {
        needRetry = false;
        try {
          retrieveBlock();
        } catch (IOException ioException) {
          String errMsg = String.format("retrieve block sdk socket failed, retryIndex: [%d / %d], key: %s, range: [%d , %d], exception: %s",
              retryIndex, socketErrMaxRetryTimes, key, readBuffer.getStart(), readBuffer.getEnd(), ioException);
          LOG.error(errMsg, ioException);
          if (retryIndex > socketErrMaxRetryTimes) {
            setFailResult(errMsg, ioException);
            return;
          }

          //retry read
          long sleepLeast = retryIndex * 300;
          long sleepBound = retryIndex * 500;
          try {
            Thread.sleep(ThreadLocalRandom.current().nextLong(sleepLeast, sleepBound));
          } catch (InterruptedException ie) {
            setFailResult(errMsg, new IOException(ie.toString()));
            return;
          }
          needRetry = true;
        } catch (Throwable throwable) {
          // Non-IO errors fail at once; needRetry stays false, so the loop ends right after.
          setFailResult(String.format("retrieve block failed, retryIndex: [%d / %d]", retryIndex, socketErrMaxRetryTimes), new IOException(throwable));
        }
        if (!needRetry)
          break;
      }
    } finally {
      // Runs on every path, including cancellation and allocation failure, so waiters are woken
      // before the lock is released.
      readBuffer.signalAll();
      readBuffer.unLock();
    }
  }

  public void setFailResult(String msg, IOException e) {
    readBuffer.setStatus(-1);
    readBuffer.setException(e);
    LOG.error(msg, e);
  }

  public void retrieveBlock() throws IOException {
    // readFully demands the whole buffer length, so a response shorter than the buffer raises a
    // premature EOF and counts as a retryable IOException.
    GetObjectResult getObjectResult = store.retrieveBlock(key, readBuffer.getStart(), readBuffer.getEnd());
    AutoAbortInputStream inputStream = getObjectResult.getObject().getObjectContent();
    try {
      readFully(getObjectResult, inputStream, readBuffer.getBuffer(), 0, readBuffer.getBuffer().length);
      // One extra read checks that the response ended at the range end; leftover data is only
      // logged, not treated as a failure.
      int readEof = inputStream.read();
      if (readEof != -1) {
        LOG.error("Expect to read the eof, but the return is not -1. key: {}.", key);
      }
    } finally {
      // Aborts and closes the stream whether reading succeeded or threw.
      inputStream.abort();
      inputStream.close();
    }
    // Set only after the full range has been read and the stream released.
    readBuffer.setStatus(0);
  }

  public void readFully(GetObjectResult getObjectResult, InputStream in, byte[] buf, int off, int len) throws IOException {
    int speedSlowCounter = 0;
    long slowStartTime = 0;

    int toRead = len;
    while (toRead > 0) {
      long start = System.currentTimeMillis();
      int ret = in.read(buf, off, toRead);
      if (ret < 0) {
        throw new IOException("Premature EOF from inputStream");
      }
      long end = System.currentTimeMillis();
      toRead = toRead - ret;

      if (speedLimitCount > 0) {
        // Measures MB per second of this single read: 10240 bytes in 200 ms gives about 0.049
        // MB/s, below the 0.1 threshold, while a read taking 0 ms yields infinity and never counts
        // as slow.
        double speed = ((double)ret / 1024 / 1024) / ((double)(end - start) / 1000);
        if (speed < 0.1) {
          // The tolerance window starts at the first slow read and is not reset by later fast
          // reads.
          if (slowStartTime == 0L) {
            slowStartTime = System.currentTimeMillis();
          }
          if (System.currentTimeMillis() - slowStartTime > speedToleranceTime) {
            LOG.warn("Read speed too low, counter {}/{}, request id {}, key {}, len: {}, toRead: {}, ret: {}, speed {}M/s",
                speedSlowCounter, speedLimitCount, getObjectResult.getRequestId(), getObjectResult.getObject().getKey(), len, toRead, ret, speed);
            speedSlowCounter += 1;

            if (speedSlowCounter >= speedLimitCount) {
              LOG.warn("Max retry reached, throw exception {}/{}", speedSlowCounter, speedLimitCount);
              throw new IOException("Read speed too low, abort read");
            }
          }
        }
      }
      off = off + ret;
    }
  }
}
