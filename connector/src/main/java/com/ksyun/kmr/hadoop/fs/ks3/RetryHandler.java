/*
 * Runs one KS3 request under a bounded retry loop. Each attempt first takes a rate-limiter permit
 * if one was given, then counts one Hadoop filesystem operation of the configured kind, then runs
 * the work. Service errors go to ExceptionHandler, which decides whether to stop with an empty
 * result; other runtime errors go to its runtime handler. The attempt limit and the client-renewal
 * flag are copied from the store context when the handler is built.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.FileSystemStoreContext;
import com.ksyun.ks3.exception.Ks3ServiceException;

import org.apache.hadoop.fs.FileSystem;

import valvavel.com.google.common.util.concurrent.RateLimiter;

public class RetryHandler {

    /**
     * Optional and shared with the caller; when set, every attempt, retries included, waits for
     * one permit.
     */
    public RateLimiter rateLimiter = null;
    /**
     * Passed through to ExceptionHandler with each service error.
     */
    public boolean skip404 = false;
    public int kind;
    private FileSystem.Statistics statistics;
    private int ks3RequestAttemptsMaximum;
    private boolean ks3RenewClientWhileException;

    /**
     * Throws if the context or its statistics are missing, so updateStats can assume statistics is
     * non-null.
     */
    public RetryHandler(int kind, FileSystemStoreContext ctx) {
        this.kind = kind;
        if (ctx != null && ctx.statistics != null) {
            statistics = ctx.statistics;
            ks3RequestAttemptsMaximum = ctx.ks3RequestAttemptsMaximum;
            ks3RenewClientWhileException = ctx.ks3RenewClientWhileException;
        } else {
            throw new RuntimeException("ks3 filesystem not init");
        }
    }

    public RetryHandler(boolean skip404, int kind, FileSystemStoreContext ctx) {
        this(kind, ctx);
        this.skip404 = skip404;
    }

    public RetryHandler(RateLimiter rateLimiter, int kind, FileSystemStoreContext ctx) {
        this(kind, ctx);
        this.rateLimiter = rateLimiter;
    }

    public RetryHandler(boolean skip404, RateLimiter rateLimiter, int kind, FileSystemStoreContext ctx) {
        this(kind, ctx);
        this.skip404 = skip404;
        this.rateLimiter = rateLimiter;
    }

    private void updateStats() {
        // kind: 1 = read, 2 = large read, 3 = write
        switch (kind) {
            case 1:
                statistics.incrementReadOps(1);
                break;
            case 2:
                statistics.incrementLargeReadOps(1);
                break;
            case 3:
                statistics.incrementWriteOps(1);
                break;
            default:
                break;

        }
    }

    /**
     * The first attempt that returns ends the loop with its value. Example with a limit of 3:
     * failing twice and then succeeding takes three permits and counts three operations. With a
     * limit below 1 the processor never runs and null comes back.
     */
    public <T> T retryProcess(Processor<T> processor, Ks3FileSystemStore ks3fss) {
        int retry = 1;

        for (; retry <= ks3RequestAttemptsMaximum; retry++) {

            try {
                if (rateLimiter != null) {
                    rateLimiter.acquire();
                }
                updateStats();
                return processor.run();
            } catch (Ks3ServiceException e) {
                // A true answer ends retrying at once with null; false moves on to the next
                // attempt.
                if (ExceptionHandler.handleKs3ServiceException(retry, ks3RequestAttemptsMaximum, e, skip404, ks3fss,
                        ks3RenewClientWhileException))
                    return null;
            } catch (RuntimeException e) {
                ExceptionHandler.handleRuntimeException(retry, ks3RequestAttemptsMaximum, e);
            }
        }

        // Reached when every attempt ended in an exception that the handlers did not rethrow, so
        // callers cannot tell this null from a null the processor returned.
        return null;
    }

    /**
     * Same loop as the value-returning form, for work with no result; giving up just returns.
     */
    public void retryProcess(Runnable runnable, Ks3FileSystemStore ks3fss) {
        int retry = 1;

        for (; retry <= ks3RequestAttemptsMaximum; retry++) {

            try {
                if (rateLimiter != null) {
                    rateLimiter.acquire();
                }
                updateStats();
                runnable.run();
                return;
            } catch (Ks3ServiceException e) {
                if (ExceptionHandler.handleKs3ServiceException(retry, ks3RequestAttemptsMaximum, e, skip404, ks3fss,
                        ks3RenewClientWhileException))
                    return;
            } catch (RuntimeException e) {
                ExceptionHandler.handleRuntimeException(retry, ks3RequestAttemptsMaximum, e);
            }
        }
        return;

    }

    /**
     * Work for retryProcess; it may throw unchecked exceptions only, which the retry loop
     * inspects.
     */
    public interface Processor<T> {

        public T run();
    }
}
