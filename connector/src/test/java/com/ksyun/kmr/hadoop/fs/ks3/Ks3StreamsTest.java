/*
 * Tests Ks3OutputStream's choice between one PUT and a multipart upload, the pending-commit path
 * it takes when given an info key, and Ks3FileSystem's read-ahead input stream together with its
 * buffer-pool cap. writeThrough builds the stream directly on the store with a 1000-byte block, so
 * part counts can be worked out from the length written. The read tests shrink read block sizes
 * through conf and open a new instance so the new values take effect.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.fs.ks3.committer.PendingCommit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class Ks3StreamsTest extends Ks3TestBase {

    /**
     * A null infoKey makes the stream complete its own upload at close; a non-null one leaves a
     * pending commit at that key. The block size is 1000 bytes, and the stream is returned closed
     * so its block id can be inspected.
     */
    private Ks3OutputStream writeThrough(String key, String infoKey, int length) throws IOException {
        Ks3OutputStream out = new Ks3OutputStream(fs.getStore(), key, infoKey, 1000);
        out.write(bytes(length));
        out.close();
        return out;
    }

    @Test
    public void aBlockIsOnePutAndOneBytePastItAMultipartUpload() throws Exception {
        // Exactly one block of data (1000 bytes) is sent as a single PUT, and the block id stays
        // 1.
        assertEquals(1, writeThrough("one", null, 1000).getBlockId());
        assertArrayEquals(bytes(1000), readAll(fs.getStore().getObject("one")));
        // the block id is the next part's number
        assertEquals(3, writeThrough("two", null, 1001).getBlockId());
        assertArrayEquals(bytes(1001), readAll(fs.getStore().getObject("two")));
        // 3500 bytes is three full 1000-byte parts plus 500, so four parts are used and the next
        // part number is 5.
        assertEquals(5, writeThrough("four", null, 3500).getBlockId());
        assertArrayEquals(bytes(3500), readAll(fs.getStore().getObject("four")));
    }

    @Test
    public void aFileWrittenPastTheBlockSizeReadsBackWhole() throws Exception {
        // A 4096-byte block and 3 × 4096 + 5 bytes force a multipart upload of four parts, the
        // last only 5 bytes long.
        conf.setInt("fs.ks3.multipart.uploads.block.size", 4096);
        Ks3FileSystem small = open(conf);
        try {
            byte[] data = bytes(4096 * 3 + 5);
            try (OutputStream out = small.create(new Path("/big"))) {
                out.write(data);
            }
            assertArrayEquals(data, read("/big"));
        } finally {
            small.close();
        }
    }

    @Test
    public void aStreamWithAnInfoKeyLeavesThePendingCommitInstead() throws Exception {
        // 2500 bytes is written as parts of 1000, 1000 and 500, giving the three ETags checked
        // below, and nothing appears at "final" until the upload is completed.
        writeThrough("final", "tmp/final", 2500);
        assertFalse(hasKey("final"));
        // The pending commit is stored at the info key plus PendingCommit.EXT, and it records the
        // target key, the upload id and the part ETags.
        PendingCommit commit = PendingCommit.load(fs, new Path("/tmp/final" + PendingCommit.EXT));
        assertEquals("final", commit.key);
        assertEquals(3, commit.getKs3PartETags().size());
        // Completing the upload by hand with the recorded values is what makes the object visible.
        fs.getStore().completeMultipartUpload(commit.key, commit.uploadId, commit.getKs3PartETags());
        assertArrayEquals(bytes(2500), readAll(fs.getStore().getObject("final")));
    }

    @Test
    public void readAheadReadsBlocksAndSeeksBackAndForth() throws Exception {
        // 100-byte read blocks and a queue of 3 mean a 1050-byte file spans 11 blocks, the last
        // holding bytes 1000 to 1049.
        conf.setInt("fs.ks3.read.block.size", 100);
        conf.setInt("fs.ks3.read.ahead.queue.size", 3);
        Ks3FileSystem small = open(conf);
        // Statistics are shared per scheme and class, so the test takes a difference between two
        // readings instead of an absolute value.
        FileSystem.Statistics statistics = FileSystem.getStatistics("ks3", Ks3FileSystem.class);
        try {
            byte[] data = bytes(1050);
            write("/ra", data);
            long before = statistics.getBytesRead();
            try (FSDataInputStream in = small.open(new Path("/ra"), 1)) {
                byte[] all = new byte[1050];
                in.readFully(all);
                assertArrayEquals(data, all);
                // At EOF read() returns -1 and counts no bytes.
                assertEquals(-1, in.read());
                // The seeks go to the last byte, back to the start, forward and back inside the
                // file, and to 1000, the first byte of the short last block.
                for (long pos : new long[]{1049, 0, 250, 120, 999, 1000, 5}) {
                    in.seek(pos);
                    assertEquals(data[(int) pos] & 0xff, in.read());
                }
                byte[] tail = new byte[300];
                // A positioned read of 150 bytes from 900 puts file byte 1000 at tail[100].
                in.readFully(900, tail, 0, 150);
                assertEquals(data[1000], tail[100]);
            }
            // 1050 bytes from readFully, plus 7 single-byte reads after the seeks, plus the 150
            // positioned bytes, gives 1207.
            assertEquals(1050 + 7 + 150, statistics.getBytesRead() - before);
        } finally {
            small.close();
        }
    }

    @Test
    public void readsFitUnderTheBufferCapAndABlockThatCanNotFitFails() throws Exception {
        byte[] data = bytes(1000);
        write("/cap", data);
        conf.setInt("fs.ks3.read.block.size", 400);
        // With 400-byte blocks, an 800-byte cap holds two blocks, so a whole 1000-byte read still
        // succeeds.
        conf.setLong("fs.ks3.read.buffer.pool.capacity", 800);
        conf.setInt("fs.ks3.read.buffer.allocate.timeout.seconds", 1);
        Ks3FileSystem capped = open(conf);
        try {
            assertArrayEquals(data, readAll(capped.open(new Path("/cap"))));
            // A 300-byte cap is smaller than one 400-byte block, so the first read waits the
            // 1-second allocate timeout and fails with Ks3OutOfMemoryException as the cause. The
            // instance is reopened so the new cap is applied.
            conf.setLong("fs.ks3.read.buffer.pool.capacity", 300);
            capped.close();
            capped = open(conf);
            try (InputStream in = capped.open(new Path("/cap"))) {
                in.read();
                fail("read past the cap");
            } catch (IOException e) {
                assertTrue(e.getCause() instanceof Ks3OutOfMemoryException);
            }
        } finally {
            capped.close();
            // ReadBufferHolder is initialized through a static call, so the reset here keeps the
            // 300-byte cap from reaching later tests.
            ReadBufferHolder.initialize(-1);
        }
    }
}
