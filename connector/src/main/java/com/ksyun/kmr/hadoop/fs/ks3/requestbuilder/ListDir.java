/*
 * Lists objects under a key prefix page by page through the KS3 client, either flat or in
 * directory mode, where a "/" delimiter returns common prefixes. genIterator issues one request
 * per next() call, moves the marker on the shared request and decreases leftNum. Iteration stops
 * at the limit, when a page is not truncated, when an exception is recorded, or when
 * RepairMetaStopHelper reports termination. The marker and leftNum live in the instance, so it
 * lists only once; a second stream starts where the first ended and yields nothing after a full
 * listing.
 */
package com.ksyun.kmr.hadoop.fs.ks3.requestbuilder;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.ListObjectsResult;
import com.ksyun.kmr.hadoop.fs.ks3.RepairMetaStopHelper;
import com.ksyun.kmr.hadoop.fs.ks3.RetryHandler;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.hadoop.util.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListDir {
    public Ks3FileSystemStore store;
    /**
     * Maximum keys per request, 1000 by default.
     */
    public int pageNum;
    private boolean isFlat;
    /**
     * Total entries wanted; 0 means no cap.
     */
    public int limit;
    public String objectKey;
    /**
     * Entries still wanted, counting both object summaries and common prefixes; -1 marks the end
     * of the listing.
     */
    public int leftNum;
    /**
     * Reused for every page; only its marker and max-keys change between requests.
     */
    public ListObjectsRequest request;
    private static final Logger LOG = LoggerFactory.getLogger(ListDir.class);

    public ListDir(Ks3FileSystemStore store, String objectKey, boolean isFlat) {
        this(store, objectKey, isFlat, 0, 1000);
    }

    public ListDir(Ks3FileSystemStore store,
                   String objectKey,
                   boolean isFlat,
                   int limit, int pageNum) {
        this.store = store;
        this.objectKey = objectKey;
        this.isFlat = isFlat;
        this.limit = limit;
        this.pageNum = pageNum;
        leftNum = limit == 0 ? Integer.MAX_VALUE : limit;
        request = genRequest();
    }


    public ListObjectsRequest genRequest() {
        ListObjectsRequest request = new ListObjectsRequest(store.bucket);
        request.setPrefix(objectKey);
        if (!isFlat) {
            // 目录模式
            request.setDelimiter("/");
        }
        return request;
    }

    /**
     * Each attempt refreshes auth before listing and logs its time; retries come from
     * RetryHandler.
     */
    public ObjectListing listNextBatchOfResults(ListObjectsRequest request) {
        return new RetryHandler(2, store.getContext()).retryProcess(() -> {
            StopWatch sw = new StopWatch().start();
            ObjectListing result = store.refreshAuth().listObjects(request);
            long costTime = sw.now(TimeUnit.MILLISECONDS);
            LOG.info("listNextBatch {}, cost {} ms", pageNum, costTime);
            return result;
        }, store);
    }

    /**
     * Collects every page into memory at once; for large prefixes genStream lets callers handle
     * pages one at a time.
     */
    public ListObjectsResult listAll() {
        ListObjectsResult result = new ListObjectsResult();
        genStream().forEach(item -> {
            result.objectSummaries.addAll(item.objectSummaries);
            result.commonPrefixes.addAll(item.commonPrefixes);
        });
        return result;
    }

    public Stream<ListObjectsResult> genStream() {
        return genStream(new AtomicReference<>());
    }

    public Stream<ListObjectsResult> genStream(AtomicReference<Exception> exceptionAtomicReference) {
        // A sequential stream, so pages are fetched lazily, one request per element consumed.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(genIterator(exceptionAtomicReference), Spliterator.IMMUTABLE), false);
    }

    protected Iterator<ListObjectsResult> genIterator(AtomicReference<Exception> exceptionAtomicReference) {
        return new Iterator<ListObjectsResult>() {
            StopWatch sw = new StopWatch();

            @Override
            public boolean hasNext() {
                // 检测修复是否已被终止
                if (RepairMetaStopHelper.checkRepairTerminate()){
                    return false;
                }
                // 发现异常，或者leftNum不大于0，则停止遍历
                boolean result = exceptionAtomicReference.get() == null && leftNum > 0;
                if (!result && sw.isRunning()) {
                    long costTime = sw.now(TimeUnit.MILLISECONDS);
                    LOG.debug("listDirTotal stack {}", Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n'));
                    LOG.info("listDirTotal " + objectKey + " cost " + costTime + " ms");
                }
                return result;
            }

            @Override
            public ListObjectsResult next() {
                if (!sw.isRunning()) {
                    sw.start();
                }
                ListObjectsResult iterResult = new ListObjectsResult();
                // If a repair stop arrives between hasNext and next, an empty batch is returned
                // and no request is sent.
                if (RepairMetaStopHelper.checkRepairTerminate()){
                    // 检测修复是否已被终止
                    return iterResult;
                }
                // For example, limit 2500 and pageNum 1000 request 1000, 1000 and 500 keys,
                // leaving leftNum at 1500, 500 and 0.
                int currentPageNum = Math.min(pageNum, leftNum);
                request.setMaxKeys(currentPageNum);
                ObjectListing objects = listNextBatchOfResults(request);
                List<Ks3ObjectSummary> objectSummaries = objects.getObjectSummaries();
                List<String> commonPrefixes = objects.getCommonPrefixes();
                int gotNum = objectSummaries.size() + commonPrefixes.size();
                leftNum -= gotNum;

                if (objects.isTruncated()) {
                    // 平铺模式下，使用最后一个
                    if (isFlat) {
                        request.setMarker(objects.getObjectSummaries().get(objects.getObjectSummaries().size() - 1).getKey());
                    } else {
                        request.setMarker(objects.getNextMarker());
                    }
                } else {
                    // A page that is not truncated was the last one, so leftNum is forced to -1
                    // whatever the limit.
                    leftNum = -1;
                }

                iterResult.objectSummaries.addAll(objects.getObjectSummaries());
                iterResult.commonPrefixes.addAll(objects.getCommonPrefixes());
                LOG.info("genStream batch finished , leftNum[{}], gotNum[{}]", leftNum, gotNum);
                return iterResult;
            }
        };
    }
}
