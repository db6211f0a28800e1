/*
 * Sorts the failures of a retried request. A 404 is either skipped or thrown. Any other failure is
 * logged and followed by a pause that grows with each attempt, and the failure of the last attempt
 * is thrown. The Ks3 variant can also rebuild the store's client between attempts.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.ks3.exception.Ks3ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides, for RetryHandler, whether a failed attempt is skipped, tried again or thrown.
 */
public class ExceptionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandler.class);

    // The pause before attempt n + 1 is n times this.
    private static final long RETRY_PAUSE_MILLIS = 100L;

    /**
     * Returns true when a 404 is to be skipped, so the caller yields null. Any other 404 is thrown
     * at once; other failures return false after a pause, and the last attempt's is thrown.
     */
    public static boolean handleKs3ServiceException(int retry, int max, Ks3ServiceException e,
                                                    boolean skip404, Ks3FileSystemStore store,
                                                    boolean renewClient) {
        // Not-found is never retried, since another attempt would get the same answer.
        if (e.getStatusCode() == 404) {
            if (skip404) {
                return true;
            }
            throw e;
        }
        // This throws on the last attempt, so the client is renewed only when another try follows.
        handleRuntimeException(retry, max, e);
        if (renewClient) {
            store.renewKs3Client();
        }
        return false;
    }

    public static void handleRuntimeException(int retry, int max, RuntimeException e) {
        if (retry >= max) {
            LOG.error("Request failed after {} attempts", retry, e);
            throw e;
        }
        LOG.warn("Request failed, attempt [{} / {}], trying again", retry, max, e);
        try {
            // Attempt 3 of 5 waits 300 ms before the caller tries again.
            Thread.sleep(RETRY_PAUSE_MILLIS * retry);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored, and the request's own failure is thrown instead of
            // retrying.
            Thread.currentThread().interrupt();
            throw e;
        }
    }
}
