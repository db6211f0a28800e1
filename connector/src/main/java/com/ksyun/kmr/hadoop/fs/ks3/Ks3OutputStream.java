/*
 * Buffers written bytes into fixed-size blocks and sends them to KS3 as a single object, a
 * multipart upload, or a pending commit record. Each full block is handed to a pool of worker
 * threads started on the first dispatch, right after the multipart upload is opened. Workers
 * upload parts and collect the returned tags in a shared synchronized list. On close the stream
 * either puts one object, completes the multipart upload, or, when an info key is given, stores a
 * commit record instead of completing.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.fs.ks3.committer.PendingCommit;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.MultiActionEngine;
import com.ksyun.ks3.dto.PartETag;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import valvavel.com.google.common.util.concurrent.RateLimiter;

public  class Ks3OutputStream  extends OutputStream {
  public static final Log LOG = LogFactory.getLog(Ks3OutputStream.class);

  /**
   * Reused by write(int) for each single byte; safe to share only because both write methods are
   * synchronized.
   */
  public final byte[] oneByteAry = new byte[1];
  private Ks3FileSystemStore store;
  protected String objectKey;
  protected String infoKey;
  /**
   * Part number of the block being filled, starting at 1; it grows only when a block is
   * dispatched, so it stays 1 until a second block is needed.
   */
  private int blockId = 1;
  /**
   * Bytes still free in the current block; equal to blockSize means the block is empty, zero means
   * it is full.
   */
  private int blockAvailable;
  private int blockSize;
  protected String uploadId = null;
  protected long writeCount;
  private Ks3BlockBuffer blockBuffer;
  private MultiActionEngine engine;
  protected volatile boolean closed;
  /**
   * Filled by worker threads as parts finish, so it must be thread-safe; its order follows
   * completion, not necessarily part number.
   */
  protected List<PartETag> eTags = Collections.synchronizedList(new LinkedList<>());
  public int getBlockId(){
    return this.blockId;
  }
  public Ks3OutputStream(Ks3FileSystemStore store, String objectKey) {
    this(store, objectKey, null, null);
  }
  public Ks3OutputStream(Ks3FileSystemStore store, String objectKey, String infoKey) {
    this(store, objectKey, infoKey, null);
  }

  public Ks3OutputStream(Ks3FileSystemStore store, String objectKey, String infoKey, Integer blockSize) {
    this.store = store;
    this.objectKey = objectKey;
    this.infoKey = infoKey;
    // A null block size falls back to the store's configured default.
    if (blockSize == null){
      this.blockSize = store.getBlockSize();
    } else{
      this.blockSize = blockSize;
    }

    //new block buffer
    blockBuffer = new Ks3BlockBuffer(this.objectKey, blockId, this.blockSize);
    blockAvailable = this.blockSize;
    LOG.info("block_size " + this.blockSize);
  }
  /**
   * start ks3 upload-part threads
   */
  public void startEngine(){
    // The callback reads the "block" and "blockSize" keys, so they must match the keys put in
    // refreshCurrentPart.
    engine = new MultiActionEngine("parallel upload part",
            store.getParallel_upload_part_pool_size(),
            store.getParallel_upload_part_thread_size(),
            store.getParallel_upload_part_limit(), (recvData, e) -> {
      RateLimiter rateLimiter = e.getRateLimiter();
      Ks3BlockBuffer buffer = recvData.getValue("block");
      // The length is captured when the block is sent, not read from the buffer inside the worker.
      int length = recvData.getValue("blockSize");
      PartETag eTag = store.uploadPart(buffer, uploadId, rateLimiter, length);
      eTags.add(eTag);
      // Clears the buffer only after its part upload returns.
      buffer.clear();
    });
  }

  @Override
  public synchronized void write(int i) throws IOException {
    oneByteAry[0] = (byte)i;
    write(oneByteAry, 0, 1);
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) throws IOException{
    if (closed) {
      throw new IOException("Stream closed.");
    }
    int left = len;
    int pos = off;
    // A full block is dispatched only at the start of the next loop pass; writing exactly
    // blockSize bytes leaves one full, unsent block with blockId still 1.
    while (left > 0){
      refreshCurrentPart(false);
      int batchWriteLen = Math.min(left, blockAvailable);

      blockBuffer.outBuffer.write(b, pos, batchWriteLen);
      blockAvailable -= batchWriteLen;
      writeCount += batchWriteLen;
      left -= batchWriteLen;
      pos += batchWriteLen;
    }
  }
  /**
   * Dispatches the current block when it is full, or, when forced, when it holds any data; an
   * empty block is never sent.
   */
  private synchronized void refreshCurrentPart(boolean force) throws IOException {
    if ((blockAvailable == 0) || (force && (blockAvailable != blockSize))) {
      // The multipart upload and its worker threads start lazily on the first dispatch, so a small
      // file never opens one.
      if (uploadId == null) {
        uploadId = store.initMultipartUpload(objectKey);
        startEngine();
      }
      Map<String, Object> data = new HashMap<>();
      data.put("block", blockBuffer);
      data.put("blockSize", blockBuffer.outBuffer.getLength());
      engine.sendData(data);

      blockAvailable = blockSize;
      blockId++;
      // Starts a fresh buffer for the next part, because the old one now belongs to a worker
      // thread.
      blockBuffer = new Ks3BlockBuffer(objectKey, blockId, blockSize);

    }

  }
  /**
   * Flushes any partial block, then shuts the engine down; the engine is null if nothing was ever
   * dispatched.
   */
  public void shutdownEngine() throws IOException{
    refreshCurrentPart(true);
    if (engine != null) {
      engine.shutdown();
    }
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }
    try {
      // With an info key the upload is left uncompleted; the object key, upload id and tags are
      // saved under infoKey plus the commit extension for a later commit.
      if (infoKey != null) {
        shutdownEngine();
        PendingCommit commit = PendingCommit.build(objectKey, uploadId, eTags);
        store.putObject(infoKey + PendingCommit.EXT, commit.toBytes());
      } else if (blockId == 1) {
        //if ks3 file name not tmp and write bytes no more than blockSize, just use put upload this ks3 file
        store.putObject(blockBuffer, this.blockBuffer.outBuffer.getLength());
        // Example: 100 bytes written with an 8 MB block size leaves blockId at 1, so the bytes go
        // up in one put.
        blockBuffer.clear();
      } else {
        shutdownEngine();
        store.completeMultipartUpload(objectKey, uploadId, eTags);
      }
    } catch (Exception e) {
      // Any failure, including a single-object put, surfaces as this IOException with the real
      // error as its cause.
      IOException ioe = new IOException("multipart commit fail");
      ioe.initCause(e);
      throw ioe;
    } finally {
      // Marked closed even on failure, so a second close returns at once and does not retry.
      closed = true;
    }
  }


}
