/*
 * Copies KS3 objects from source keys to destination keys in parallel, using two engines. The main
 * engine takes srcKey/dstKey messages, reads the source metadata, and either copies the object
 * whole or starts a multipart upload and sends one range message per part to the part engine. All
 * parts of one file share an eTag list and a counter. The worker whose increment brings the
 * counter to the part total completes the upload. initCopyEngine must run before source() returns
 * an engine or shutdown has engines to close.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel.conveyor;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.bean.CopyPartBean;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.ActionSource;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.Conveyor;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.EngineShutter;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.MultiActionEngine;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.dto.PartETag;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import valvavel.com.google.common.util.concurrent.RateLimiter;
import valvavel.org.apache.commons.lang3.tuple.Pair;
import valvavel.org.apache.commons.lang3.tuple.Triple;

public class CopyAction extends Conveyor implements ActionSource {
    MultiActionEngine mainCopyEngine;
    MultiActionEngine copyPartEngine;
    Ks3FileSystemStore store;
    /**
     * Both workers check this for null before use, so copies still finish without a sink. It is
     * read on engine threads each time a copy completes.
     */
    public Sink sink;
    public interface Sink {
      void callback(Pair<String, String> src2dst);
    }
    public CopyAction(Ks3FileSystemStore store){
        this(store, new AtomicReference<>());
    }

    /**
     * The same reference goes to the superclass and to both engines, so a failure in any worker is
     * recorded in one shared place.
     */
    public CopyAction(Ks3FileSystemStore store, AtomicReference<Exception> exceptionAtomicReference){
        super(exceptionAtomicReference);
        this.store = store;
    }
    @Override
    public void startEnginesWithoutCheckStarted() {
        initCopyEngine();
    }

    @Override
    public void shutdown() {
        EngineShutter.shutdownAll(mainCopyEngine, copyPartEngine);
    }

    @Override
    public MultiActionEngine source() {
        return mainCopyEngine;
    }

    /**
     *  拷贝任务分为两种
     *   一种是拷贝整文件(文件大小不超过store.getOverallCopyMaxLen())。
     *   一种是拷贝分片(文件大小超过store.getOverallCopyMaxLen())。
     *
     *   分片拷贝任务发送到copyPartEngine：
     *      重点在CopyPartBean的完成计数原子值handledNum。每个分片拷贝完成后都会计数，计数达到totalNum时完成分片上传。
     */
    public void initCopyEngine(){
        // The part engine is built first because the main engine's handler captures it in its
        // closure.
        MultiActionEngine copyPartEngine = new MultiActionEngine("parallel copy part", store.parallel_copy_part_pool_size,
          store.parallel_copy_part_thread_size, store.parallel_copy_part_speed_limit, exceptionAtomicReference,
          ((recvData, e) -> {
              RateLimiter rateLimiter = e.getRateLimiter();
              CopyPartBean bean = recvData.getValue("data");
              store.copyPart(rateLimiter, bean);
              // incrementAndGet returns each value once across threads, so exactly one part worker
              // completes the upload. With three parts the workers see 1, 2 and 3, and only the
              // one seeing 3 completes.
              if (bean.handledNum.incrementAndGet() == bean.totalNum) {
                  store.completeMultipartUpload(bean.dstKey, bean.uploadId, bean.eTags, rateLimiter);
                  if (sink != null){
                      sink.callback(Pair.of(bean.srcKey, bean.dstKey));
                  }
              }
          })
        );
        MultiActionEngine copyEngine = new MultiActionEngine("parallel copy", store.parallel_copy_pool_size,
          store.parallelCopyThreadSize, store.parallel_copy_speed_limit,
          exceptionAtomicReference, ((recvData, e) -> {
              RateLimiter rateLimiter = e.getRateLimiter();
              String srcKey = recvData.getValue("srcKey");
              String dstKey = recvData.getValue("dstKey");
              ObjectMetadata metaData = store.getMetadata(srcKey, rateLimiter);
              long contentLength = metaData.getContentLength();
              // The test is strictly greater, so a file exactly at the maximum length is still
              // copied whole.
              if (contentLength > store.getOverallCopyMaxLen()) {
                  String uploadId = store.initMultipartUpload(dstKey, rateLimiter);
                  sendCopyParts(copyPartEngine, store.getCopyBlockSize(),
                    contentLength, srcKey, dstKey, uploadId);
              } else {
                  store.copyObject(metaData, srcKey, dstKey, rateLimiter);
                  if (sink != null){
                      sink.callback(Pair.of(srcKey, dstKey));
                  }
              }
          } )
        );
        // The fields are assigned only after both engines exist, so source() and shutdown see a
        // consistent pair.
        this.copyPartEngine = copyPartEngine;
        this.mainCopyEngine = copyEngine;
    }
    /**
     * 按blockSize把文件切成分片，逐个发送到分片拷贝引擎，发送失败时停止发送。
     * @param copyPartEngine 分片拷贝引擎
     * @param blockSize 分片大小
     * @param fileSize 文件大小
     * @param srcKey 源key
     * @param dstKey 目标key
     * @param uploadId 分片上传id
     */
    public static void sendCopyParts(MultiActionEngine copyPartEngine, int blockSize, long fileSize, String srcKey, String dstKey, String uploadId) {
        // The list is synchronized because it is shared by the beans of every part, and those
        // beans are handled on different engine threads.
        List<PartETag> eTags = Collections.synchronizedList(new LinkedList<>());
        List<Triple<Integer, Long, Long>> params = new LinkedList<>();
        long beginRange = 0;
        int partNumber = 1;
        AtomicInteger handledNum = new AtomicInteger(0);

        // The ranges are inclusive. With fileSize 10 and blockSize 4 the parts are [0,3], [4,7]
        // and [8,9], and totalnum is 3. With fileSize 0 no part is built, totalnum is 0 and
        // nothing is sent.
        while (beginRange < fileSize) {
            long endRange = Math.min(beginRange + blockSize, fileSize) - 1;
            params.add(Triple.of(partNumber, beginRange, endRange));
            beginRange = endRange + 1;
            partNumber++;
        }
        // totalnum为所有的分片个数
        int totalnum = partNumber - 1;
        for (Triple<Integer, Long, Long> tuple : params) {
            CopyPartBean bean = new CopyPartBean(srcKey, dstKey, uploadId,
                    tuple.getLeft(), tuple.getMiddle(),
                    tuple.getRight(), eTags, handledNum, totalnum);
            // When a send fails, the loop stops sending. Parts that were already sent keep
            // running.
            boolean sended = copyPartEngine.sendData(Collections.singletonMap("data", bean));
            if (!sended){
                break;
            }
        }
    }
}
