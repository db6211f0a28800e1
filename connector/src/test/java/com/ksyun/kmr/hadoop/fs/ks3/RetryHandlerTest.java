/*
 * Tests RetryHandler.retryProcess: how it retries and counts attempts, whether it rethrows the
 * last failure, when it renews the store's KS3 client, and how it treats 404s with and without
 * skipping. A bare FileSystemStoreContext limits it to 3 attempts and carries a fresh Statistics
 * object. The store's 404 behaviour is then checked through getMetadata, deleteObjectSkip404 and
 * deleteObject.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.FileSystemStoreContext;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.service.Ks3;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.FileSystem;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class RetryHandlerTest extends Ks3TestBase {

    private FileSystemStoreContext context(boolean renew) {
        FileSystemStoreContext context = new FileSystemStoreContext();
        context.statistics = new FileSystem.Statistics("ks3");
        // Three attempts is the limit that every test below depends on; renew controls whether the
        // store's ks3Client is replaced after a failure.
        context.ks3RequestAttemptsMaximum = 3;
        context.ks3RenewClientWhileException = renew;
        return context;
    }

    @Test
    public void transientFailuresAreRetriedAndCounted() {
        FileSystemStoreContext context = context(false);
        AtomicInteger calls = new AtomicInteger();
        // The first call fails with a 500 service error and the second with a plain runtime
        // exception, and both are retried, so the third call returns "done".
        String result = new RetryHandler(1, context).retryProcess(() -> {
            if (calls.incrementAndGet() < 3) {
                throw calls.get() == 1 ? new Ks3ServiceException(500, "busy") : new IllegalStateException("io");
            }
            return "done";
        }, fs.getStore());
        assertEquals("done", result);
        // Each of the three attempts counts as one read op, failed ones included.
        assertEquals(3, context.statistics.getReadOps());
    }

    @Test
    public void theLastFailureIsThrownAndTheClientRenewedBeforeEachRetry() {
        Ks3 first = fs.getStore().ks3Client;
        AtomicInteger calls = new AtomicInteger();
        try {
            // Every attempt fails, so after three calls the last 503 is rethrown. With renew on,
            // the store ends up with a different ks3Client object.
            new RetryHandler(3, context(true)).retryProcess(() -> {
                calls.incrementAndGet();
                throw new Ks3ServiceException(503, "down");
            }, fs.getStore());
            fail("no failure thrown");
        } catch (Ks3ServiceException e) {
            assertEquals(503, e.getStatusCode());
        }
        assertEquals(3, calls.get());
        assertNotSame(first, fs.getStore().ks3Client);

        Ks3 current = fs.getStore().ks3Client;
        try {
            // With renew off, failures leave the store's client as it was.
            new RetryHandler(3, context(false)).retryProcess(() -> {
                throw new IllegalStateException("always");
            }, fs.getStore());
            fail("no failure thrown");
        } catch (IllegalStateException expected) {
        }
        assertSame(current, fs.getStore().ks3Client);
    }

    @Test
    public void a404IsSkippedWhereAskedAndThrownAtOnceElsewhere() {
        AtomicInteger calls = new AtomicInteger();
        // With the leading true, a 404 ends the call at once and null is returned instead of an
        // exception.
        assertNull(new RetryHandler(true, 1, context(false)).retryProcess(() -> {
            calls.incrementAndGet();
            throw new Ks3ServiceException(404, "gone");
        }, fs.getStore()));
        try {
            // Without the true, a 404 is thrown after one call and is not retried, which is why
            // only 2 calls are counted in total.
            new RetryHandler(1, context(false)).retryProcess(() -> {
                calls.incrementAndGet();
                throw new Ks3ServiceException(404, "gone");
            }, fs.getStore());
            fail("404 not thrown");
        } catch (Ks3ServiceException expected) {
        }
        assertEquals(2, calls.get());
        // The store methods make the same split: getMetadata and deleteObjectSkip404 absorb a 404,
        // while deleteObject throws it.
        assertNull(fs.getStore().getMetadata("missing"));
        fs.getStore().deleteObjectSkip404("missing");
        try {
            fs.getStore().deleteObject("missing");
            fail("deleted a missing key");
        } catch (Ks3ServiceException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
