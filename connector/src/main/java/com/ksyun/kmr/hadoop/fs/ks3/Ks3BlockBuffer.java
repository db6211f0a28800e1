/*
 * Holds one block of an upload. Bytes are written into a growing buffer, and before each send a
 * new input stream is made over the written prefix. The key and block id tag the block for its
 * upload.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.hadoop.io.DataOutputBuffer;

/**
 * One block of an output stream: written through outBuffer, sent through inBuffer.
 */
public class Ks3BlockBuffer {
    // Grows as it is written; the output stream writes at most blockSize bytes into it.
    public DataOutputBuffer outBuffer = new DataOutputBuffer();
    public InputStream inBuffer;
    private final String key;
    private final int blockId;

    public Ks3BlockBuffer(String key, int blockId, int blockSize) {
        this.key = key;
        this.blockId = blockId;
    }

    public String getKey() {
        return key;
    }

    public int getBlockId() {
        return blockId;
    }

    /**
     * A fresh stream over the first length bytes written, so every attempt sends them all.
     */
    public void refreshInputData(int length) {
        // getData returns the whole backing array, which may be longer than what was written, so
        // length bounds the stream.
        inBuffer = new ByteArrayInputStream(outBuffer.getData(), 0, length);
    }

    public void clear() {
        outBuffer = null;
        inBuffer = null;
    }
}
