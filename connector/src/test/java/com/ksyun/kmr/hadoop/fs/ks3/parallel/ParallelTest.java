/*
 * Tests the parallel copy pipeline and the MultiActionEngine under it. CopyAction gets keys
 * through its source engine, copies each one in the store, and passes a (source, destination) pair
 * to its sink. The engine tests check that shutdown waits until every item sent has been handled,
 * and that one processor failure makes the engine refuse new items and makes shutdown throw.
 * Shutdown also throws when called a second time.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystem;
import com.ksyun.kmr.hadoop.fs.ks3.Ks3TestBase;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.conveyor.CopyAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import valvavel.org.apache.commons.lang3.tuple.Pair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ParallelTest extends Ks3TestBase {

    private static Map<String, Object> item(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void copyActionCopiesSmallObjectsWholeAndLargeOnesInParts() throws Exception {
        // 1000 is the limit for a whole copy: "small" is exactly at it, while "large" is one byte
        // past it and goes through 300-byte multicopy blocks of 300, 300, 300 and 101.
        conf.setLong("parallel.copy.overall.max.len", 1000);
        conf.setInt("fs.ks3.multicopy.block.size", 300);
        Ks3FileSystem copying = open(conf);
        try {
            copying.getStore().putObject("small", bytes(1000));
            copying.getStore().putObject("large", bytes(1001));
            CopyAction copy = new CopyAction(copying.getStore());
            // The sink is called from engine threads, so the list is synchronized.
            List<Pair<String, String>> sunk = Collections.synchronizedList(new ArrayList<>());
            copy.sink = sunk::add;
            // The engines are started before any data is sent, and sendData returns true when an
            // item is accepted.
            copy.startEngines();
            for (String key : Arrays.asList("small", "large")) {
                Map<String, Object> data = new HashMap<>();
                data.put("srcKey", key);
                data.put("dstKey", key + ".copy");
                assertTrue(copy.source().sendData(data));
            }
            // Shutdown waits for both copies to finish, so the sink and the copied objects can be
            // checked right after it.
            copy.shutdown();
            assertArrayEquals(bytes(1000), readAll(copying.getStore().getObject("small.copy")));
            assertArrayEquals(bytes(1001), readAll(copying.getStore().getObject("large.copy")));
            // The two copies may finish in either order, so they are compared as a set, and the
            // size check catches duplicates.
            assertEquals(new HashSet<>(Arrays.asList(Pair.of("small", "small.copy"), Pair.of("large", "large.copy"))),
                    new HashSet<>(sunk));
            assertEquals(2, sunk.size());
        } finally {
            copying.close();
        }
    }

    @Test
    public void engineHandlesEveryItemSent() {
        Set<Object> handled = Collections.synchronizedSet(new HashSet<>());
        MultiActionEngine engine = new MultiActionEngine("test", 8, 3, 10000,
                (recvData, e) -> handled.add(recvData.getValue("n")));
        for (int i = 0; i < 50; i++) {
            assertTrue(engine.sendData(item("n", i)));
        }
        engine.shutdown();
        // Shutdown returns only after all 50 items have been handled.
        assertEquals(50, handled.size());
    }

    @Test
    public void aFailureStopsSendsAndShutdownThrowsAsDoesASecondShutdown() throws Exception {
        MultiActionEngine engine = new MultiActionEngine("test", 8, 2, 10000, (recvData, e) -> {
            throw new IllegalStateException("processor failed");
        });
        engine.sendData(item("n", 1));
        // The failure happens on an engine thread, so the test polls notFail for up to 100 × 10
        // ms, or 1 second.
        for (int i = 0; i < 100 && engine.notFail(); i++) {
            Thread.sleep(10);
        }
        assertTrue(engine.fail());
        // Once the engine has failed, sendData returns false instead of queuing the item.
        assertFalse(engine.sendData(item("n", 2)));
        try {
            engine.shutdown();
            fail("shutdown after a failure");
        } catch (RuntimeException e) {
            // Shutdown throws a RuntimeException whose cause is the processor's own exception.
            assertEquals("processor failed", e.getCause().getMessage());
        }
        MultiActionEngine idle = new MultiActionEngine("idle", 8, 1, 10000, (recvData, e) -> { });
        idle.shutdown();
        try {
            // A second shutdown throws even on an engine that never failed.
            idle.shutdown();
            fail("second shutdown");
        } catch (RuntimeException expected) {
        }
    }
}
