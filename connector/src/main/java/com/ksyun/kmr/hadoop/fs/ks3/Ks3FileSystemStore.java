/*
 * Connects a Hadoop file system to the KS3 object store, wrapping one client together with retry,
 * listing, bulk-delete, copy and multipart-upload logic. initialize must run first: it splits the
 * URI host into bucket and endpoint, builds the HTTP and client configuration, creates the
 * authorization provider, then the client, then the thread pools and parallel settings. Each
 * remote call is a lambda passed to RetryHandler, and every lambda calls refreshAuth() so that
 * each attempt can pick up refreshed credentials. Bulk deletes and copies split their key lists
 * into fixed-size chunks on cached thread pools and wait on every future. Multipart writes run
 * initMultipartUpload, then the parts, then completeMultipartUpload. close releases the client,
 * the credentials client and both shared pools.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.FileSystemStoreContext;
import com.ksyun.kmr.hadoop.fs.ks3.auth.AuthorizationProvider;
import com.ksyun.kmr.hadoop.fs.ks3.auth.Ks3AuthorizationProvider;
import com.ksyun.kmr.hadoop.fs.ks3.auth.RangerAuthorizationProvider;
import com.ksyun.kmr.hadoop.fs.ks3.bean.CopyPartBean;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.MultiActionEngine;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.ThreadFactoryBuilder;
import com.ksyun.kmr.hadoop.fs.ks3.requestbuilder.ListDir;
import com.ksyun.ks3.AutoAbortInputStream;
import com.ksyun.ks3.dto.CopyResult;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CopyObjectRequest;
import com.ksyun.ks3.service.request.CopyPartRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.Ks3WebServiceRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import valvavel.com.google.common.util.concurrent.RateLimiter;
import valvavel.org.apache.commons.lang3.tuple.Pair;
import valvavel.org.apache.commons.lang3.tuple.Triple;

@Data
@Slf4j
public class Ks3FileSystemStore {

    /**
     * Replaced by renewKs3Client and set to null by close; refreshAuth returns this field, so
     * requests always use the current instance.
     */
    public Ks3 ks3Client;

    // Commonly used variables
    public String bucket;
    /**
     * Configured storage class name; initMultipartUpload only acts on it when isSupportKs3Storage
     * is true.
     */
    private String ks3StorageClass;
    private boolean isSupportKs3Storage;
    private Configuration conf;
    private URI uri;
    private Path workingDir;
    private Ks3ClientConfig ks3config;

    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int copyBlockSize;
    private FileSystem.Statistics statistics;

    /**
     * Built by initContext and handed to every RetryHandler, which carries the statistics and
     * request-attempt settings.
     */
    public FileSystemStoreContext context;

    // Parallel delete
    public int parallelDeleteBufferSize;
    public int parallelDeleteThreadSize;
    public int parallel_delete_speed_limit;
    ExecutorService parallelDeleteExecutorService;

    // Parallel copy (part copy)
    public int parallelCopyThreadSize;
    public int parallel_copy_speed_limit;
    public int parallel_copy_pool_size;
    public long overallCopyMaxLen;
    ExecutorService parallelCopyExecutorService;

    public int parallel_copy_part_pool_size;
    public int parallel_copy_part_thread_size;
    public int parallel_copy_part_speed_limit;

    public int parallel_commit_pool_size;
    public int parallel_commit_thread_size;
    public int parallel_commit_speed_limit;
    public int parallel_unser_pool_size;
    public int parallel_unser_thread_size;
    public int parallel_unser_speed_limit;

    // Parallel upload
    public int parallel_upload_part_pool_size;
    public int parallel_upload_part_thread_size;
    public int parallel_upload_part_limit;

    public int blockSize;
    private int uploadPartSleepBound;
    /**
     * Per-bucket flag read from a head-bucket response header; it picks the copy strategy in
     * copyObject.
     */
    private ConcurrentHashMap<String, Boolean> shadowCopyCache;

    private AuthorizationProvider provider;
    private RangerCredentialsClient rangerCredentialsClient;

    /**
     * The pattern is anchored at the end of the host and starts at a dot followed by kss or ks3,
     * with an optional run of word characters or dashes, then .ksyun or .ksyuncs and .com. On a
     * match, the endpoint becomes the matched suffix without its leading dot, and the bucket
     * becomes the host with that suffix removed. If there is no match, the whole host is the
     * bucket and defaultEndpoint is kept. A null host from the URI would fail in the matcher.
     */
    public static Pair<String, String> getBucketAndEndpoint(URI uri, String defaultEndpoint) {
        String host = uri.getHost();
        String bucket = host, endpoint = defaultEndpoint;
        Pattern pattern = Pattern.compile("\\.(kss|ks3)[\\w-]*\\.ksyun(cs)?\\.com$");
        Matcher matcher = pattern.matcher(host);
        if (matcher.find()) {
            endpoint = matcher.group().substring(1);
            bucket = matcher.replaceAll("");
        }
        return Pair.of(bucket, endpoint);
    }

    /**
     * Order matters: configuration and the uri must be stored before initContext reads them;
     * initContext must create the provider before renewKs3Client asks it for credentials; and
     * ks3config must be built before the client is created.
     */
    public void initialize(URI uri, Path workingDir, FileSystem.Statistics statistics, Configuration conf) {
        this.uri = uri;
        this.workingDir = workingDir;
        this.statistics = statistics;

        String envEndpoint =  System.getenv().get("fs_ks3_endpoint");
        // Endpoint precedence is fs.ks3.endpoint, then the fs_ks3_endpoint environment variable,
        // then the built-in default; a recognised service suffix in the URI host then overrides
        // all three.
        String endpoint = conf.getTrimmed("fs.ks3.endpoint",envEndpoint);
        if (endpoint == null) {
            endpoint = "kss.ksyun.com";
        }
        Pair<String, String> result = getBucketAndEndpoint(uri, endpoint);

        bucket = result.getKey();
        endpoint = result.getValue();
        Ks3ClientConfig ks3config = new Ks3ClientConfig();
        ks3config.setEndpoint(endpoint);
        ks3config.setProtocol(conf.getBoolean("fs.ks3.connection.ssl.enabled",
                false) ? Ks3ClientConfig.PROTOCOL.https : Ks3ClientConfig.PROTOCOL.http);
        ks3config.setSignerClass(conf.getTrimmed("fs.ks3.client.signer",
                "com.ksyun.ks3.signer.DefaultSigner"));
        // Any nonzero fs.ks3.client.url.format turns on path-style access; 0, the default, keeps
        // it off.
        ks3config.setPathStyleAccess(intValToBoolean(conf.getInt("fs.ks3.client.url.format",0)));

        HttpClientConfig hconfig = new HttpClientConfig();
        hconfig.setConnectionTimeOut(conf.getInt("fs.ks3.connection.timeout",50000));
        hconfig.setSocketTimeOut(conf.getInt("fs.ks3.socket.timeout",65000));
        hconfig.setSocketSendBufferSizeHint(conf.getInt("fs.ks3.socket.send.buffer.size.hint",8192));
        hconfig.setSocketReceiveBufferSizeHint(conf.getInt("fs.ks3.socket.receive.buffer.size.hint",8192));
        hconfig.setMaxRetry(conf.getInt("fs.ks3.attempts.maximum",5));
        hconfig.setConnectionTTL(conf.getInt("fs.ks3.connection.ttl",-1));
        hconfig.setMaxConnections(conf.getInt("fs.ks3.connection.maximum",1024));
        hconfig.setProxyHost(conf.getTrimmed("fs.ks3.proxy.host"));
        hconfig.setProxyPort(conf.getInt("fs.ks3.proxy.port",-1));
        hconfig.setProxyDomain(conf.getTrimmed("fs.ks3.proxy.domain"));
        hconfig.setProxyUserName(conf.getTrimmed("fs.ks3.proxy.username"));
        hconfig.setProxyPassWord(conf.getTrimmed("fs.ks3.proxy.password"));
        hconfig.setProxyWorkStation(conf.getTrimmed("fs.ks3.proxy.workstation"));
        hconfig.setPreemptiveBasicProxyAuth(conf.getBoolean("fs.ks3.whether.preemptive.basic.proxy.auth",false));
        ks3config.setHttpClientConfig(hconfig);
        this.ks3config = ks3config;

        ks3StorageClass = conf.getTrimmed("fs.ks3.storage.class","Standard");
        isSupportKs3Storage = conf.getBoolean("fs.ks3.storage.StandardInfrequentAccess",false);

        this.uploadPartSleepBound = conf.getInt("fs.ks3.multipart.uploads.sleep.bound", -1);

        this.conf = conf;

        this.shadowCopyCache = new ConcurrentHashMap<>();

        this.copyBlockSize = this.conf.getInt("fs.ks3.multicopy.block.size",200 * 1024 * 1024);

        initContext();
        renewKs3Client();
        initParallelConfig();
    }

    /**
     * Values are read from configuration, falling back to the defaults shown. Of these, the
     * class's own methods use only parallelDeleteThreadSize, parallelCopyThreadSize and blockSize;
     * the rest are public fields for other callers. Each call creates new delete and copy pools
     * and assigns them over the previous ones.
     */
    public void initParallelConfig() {
        // Parallel delete
        this.parallelDeleteBufferSize = conf.getInt("parallel.delete.buffer.size", 128);
        // Despite the name, this is the number of keys per submitted task in
        // parallelDeleteObjects, not a thread count; the cached pool creates threads as needed.
        this.parallelDeleteThreadSize = conf.getInt("parallel.delete.thread.size", 16);
        this.parallel_delete_speed_limit = conf.getInt("parallel.delete.speed.limit", 400);
        this.parallelDeleteExecutorService =
                Executors.newCachedThreadPool(new ThreadFactoryBuilder("parallel-delete-Thread-%d").build());


        // parallel copy objects
        this.parallelCopyThreadSize = conf.getInt("parallel.copy.thread.size", 16);
        this.parallel_copy_speed_limit = conf.getInt("parallel.copy.speed.limit", 400);
        this.parallel_copy_pool_size = conf.getInt("parallel.copy.pool.size", 1024);
        this.overallCopyMaxLen = conf.getLong("parallel.copy.overall.max.len", 1024L * 1024 * 1024);
        this.parallelCopyExecutorService =
                Executors.newCachedThreadPool(new ThreadFactoryBuilder("parallel-copy-Thread-%d").build());

        // parallel copy parts
        this.parallel_copy_part_pool_size = conf.getInt("parallel.copy.part.pool.size", 128);
        this.parallel_copy_part_thread_size = conf.getInt("parallel.copy.part.thread.size", 10);
        this.parallel_copy_part_speed_limit = conf.getInt("parallel.copy.part.speed.limit", 400);

        this.parallel_commit_pool_size = conf.getInt("parallel.commit.pool.size", 1024);
        this.parallel_commit_thread_size = conf.getInt("parallel.commit.thread.size", 10);
        this.parallel_commit_speed_limit = conf.getInt("parallel.commit.speed.limit", 400);
        this.parallel_unser_pool_size = conf.getInt("parallel.unser.pool.size", 4096);
        this.parallel_unser_thread_size = conf.getInt("parallel.unser.thread.size", 10);
        this.parallel_unser_speed_limit = conf.getInt("parallel.unser.speed.limit", 400);


        // parallel upload part
        this.parallel_upload_part_pool_size = conf.getInt("parallel.upload.part.pool.size", 16);
        this.parallel_upload_part_thread_size = conf.getInt("parallel.upload.part.thread.size", 8);
        this.parallel_upload_part_limit = conf.getInt("parallel.upload.part.speed.limit", Integer.MAX_VALUE);

        // Default 30 MiB, which is 31,457,280 bytes. It serves both as the upload block size and
        // as the part size that sendCopyParts uses for range copies.
        this.blockSize = conf.getInt("fs.ks3.multipart.uploads.block.size", 30 * 1024 * 1024);
    }

    /**
     * Reads the provider class from authorization.provider.class, defaulting to
     * Ks3AuthorizationProvider. The credentials client and provider are created only while
     * rangerCredentialsClient is null, so a second call only rebuilds the context. Any failure
     * while creating them is rethrown unchecked, which stops initialize before a client exists.
     */
    public void initContext() {
        FileSystemStoreContext context = new FileSystemStoreContext();
        context.statistics = statistics;
        context.ks3RequestAttemptsMaximum = conf.getInt("fs.ks3.request.attempts.maximum", 10);
        context.ks3RenewClientWhileException = conf.getBoolean(
                "fs.ks3.renew.client.while.exception", false);
        this.context = context;
        Class<?> providerClass = conf.getClass("authorization.provider.class",
                Ks3AuthorizationProvider.class);
        log.info("authorization.provider.class: [{}], config is: [{}]", providerClass,
                "authorization.provider.class");
        if (null == rangerCredentialsClient) {
            try {
                rangerCredentialsClient = new RangerCredentialsClient();
                rangerCredentialsClient.initialize(conf, uri.getHost());
                provider = Utils.createCredentialProvider(uri, conf, rangerCredentialsClient, providerClass);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Creates a new client with the provider's current credentials
    public void renewKs3Client() {
        this.ks3Client = new Ks3Client(provider.getCredentials()).withKs3config(ks3config);
        log.info("Renew ks3 client {}", this.ks3Client);
    }

    public ObjectMetadata getMetadata(String objectKey) {
        return getMetadata(objectKey, null);
    }

    /**
     * Only a RangerAuthorizationProvider gets its current credentials pushed into the existing
     * client before each request. Other providers keep the credentials captured when
     * renewKs3Client built the client.
     */
    public Ks3 refreshAuth() {
        if (provider instanceof RangerAuthorizationProvider) {
            this.ks3Client.setAuth(provider.getCredentials());
        }
        return this.ks3Client;
    }

    /**
     * Passes true as the handler's first argument, unlike the plain read paths. A null handler
     * result yields null metadata, which sendCopyParts treats as a missing source.
     */
    public ObjectMetadata getMetadata(String objectKey, RateLimiter rateLimiter) {
        HeadObjectResult result = (new RetryHandler(true, rateLimiter, 1, context)).retryProcess(() -> {
            HeadObjectRequest request = new HeadObjectRequest(bucket, objectKey);
            return refreshAuth().headObject(request);
        }, this);
        if (result != null) {
            return result.getObjectMetadata();
        }
        return null;
    }

    /**
     * The listAllSubPaths and listAllObjects families differ only in the boolean given to ListDir,
     * false here and true there. A limit of 0 and a page size of 1000 are the defaults.
     */
    public ListObjectsResult listAllSubPaths(String objectKey) {
        return listAllSubPaths(objectKey, 0);
    }

    public ListObjectsResult listAllSubPaths(String objectKey, int limit) {
        int pageNum = 1000;
        return listAllSubPaths(objectKey, limit, pageNum);
    }

    public ListObjectsResult listAllSubPaths(String objectKey, int limit,  int pageNum) {
        ListDir listDir = new ListDir(this, objectKey, false, limit, pageNum);
        return  listDir.listAll();
    }

    public ListObjectsResult listAllObjects(String objectKey) {
        return listAllObjects(objectKey, 0);
    }

    public ListObjectsResult listAllObjects(String objectKey, int limit) {
        int pageNum = 1000;
        return listAllObjects(objectKey, limit, pageNum);
    }

    public ListObjectsResult listAllObjects(String objectKey, int limit,  int pageNum) {
        ListDir listDir = new ListDir(this, objectKey, true, limit, pageNum);
        return listDir.listAll();
    }

    /**
     * The range is inclusive at both ends. For a 100-byte object, pos 99 requests bytes [99, 99],
     * while pos 100 throws. When contentLength is 0 or negative, the end check is skipped and the
     * range end passed on is contentLength - 1.
     */
    public AutoAbortInputStream getObject(String objectKey, long contentLength, long pos) throws EOFException {
        if (pos < 0) {
            throw new EOFException("Cannot seek to a negative offset " + pos);
        }

        if (contentLength > 0 && pos > contentLength - 1) {
            throw new EOFException("Attempted to seek or read past the end of the file " + pos);
        }

        GetObjectResult result = (new RetryHandler(1, context)).retryProcess(() -> {
            GetObjectRequest request = new GetObjectRequest(bucket, objectKey);
            request.setRange(pos, contentLength - 1);
            return refreshAuth().getObject(request);
        }, this);

        log.info("SDK get object key[{}], request id[{}]", objectKey, result.getRequestId());
        return result.getObject().getObjectContent();
    }

    public AutoAbortInputStream getObject(String objectKey) {
        return getObject(objectKey, null);
    }

    /**
     * Fetches the whole object with no range. The optional rateLimiter is handed to the retry
     * handler.
     */
    public AutoAbortInputStream getObject(String objectKey, RateLimiter rateLimiter) {
        GetObjectResult result = (new RetryHandler(rateLimiter, 1, context)).retryProcess(() -> {
            GetObjectRequest request = new GetObjectRequest(bucket, objectKey);
            return refreshAuth().getObject(request);
        }, this);

        log.info("SDK get object key[{}], request id[{}]", objectKey, result.getRequestId());
        return result.getObject().getObjectContent();
    }

    public void putObject(String objectKey, File file) {
        (new RetryHandler(3, context)).retryProcess(() -> {
            PutObjectRequest request = new PutObjectRequest(bucket, objectKey, file);
            refreshAuth().putObject(request);
        }, this);
    }

    /**
     * A new ByteArrayInputStream is made inside the lambda, so every attempt sends the bytes from
     * position 0.
     */
    public void putObject(String objectKey, byte[] bytes) {
        (new RetryHandler(3, context)).retryProcess(() -> {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(bytes.length);
            PutObjectRequest request = new PutObjectRequest(bucket, objectKey,
                    new ByteArrayInputStream(bytes), meta);
            refreshAuth().putObject(request);
        }, this);
    }

    /**
     * refreshInputData runs inside the retried lambda, so each attempt rebuilds the buffer's input
     * before the request is made. The object key comes from the buffer itself.
     */
    public void putObject(Ks3BlockBuffer ks3BlockBuffer, int blockLength) {
        (new RetryHandler(3, context)).retryProcess(() -> {
            ks3BlockBuffer.refreshInputData(blockLength);
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(blockLength);
            PutObjectRequest request = new PutObjectRequest(bucket, ks3BlockBuffer.getKey(),
                    ks3BlockBuffer.inBuffer, meta);
            refreshAuth().putObject(request);
        }, this);
    }

    /**
     * Collects every key from all listing pages into memory before deleting. The ListDir flag is
     * true, matching listAllObjects, and any execution or interrupt failure is rethrown unchecked.
     */
    public void deleteDir(String key, boolean skip404) {
        ListDir listDir = new ListDir(this, key, true);
        List<String> keys = new ArrayList<>();
        listDir.genStream().forEach(listObjectsResult -> keys.addAll(listObjectsResult.getObjectKeys()));
        try {
            parallelDeleteObjects(keys, skip404);
        } catch ( ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }

    }

    public void deleteObject(String objectKey) {
        deleteObject(objectKey, null);
    }

    public void deleteObject(String objectKey, RateLimiter rateLimiter) {
        (new RetryHandler(rateLimiter, 3, context)).retryProcess(() -> {
            refreshAuth().deleteObject(bucket, objectKey);
        }, this);
    }

    public void deleteObjectSkip404(String objectKey) {
        deleteObjectSkip404(objectKey, null);
    }

    /**
     * Identical to deleteObject except that it passes true as the RetryHandler's first argument.
     */
    public void deleteObjectSkip404(String objectKey, RateLimiter rateLimiter) {
        (new RetryHandler(true, rateLimiter, 3, context)).retryProcess(() -> {
            refreshAuth().deleteObject(bucket, objectKey);
        }, this);
    }

    /**
     * More than 10 keys go to the parallel path with skip404 set to true. Ten or fewer are deleted
     * one by one through deleteObject, which passes no such flag.
     */
    public void deleteObjects(List<String> objectKeys) {
        if (objectKeys.size() > 10) {
            try {
                parallelDeleteObjects(objectKeys, true);
            } catch (ExecutionException | InterruptedException e) {
                log.error("Delete objects error", e);
                throw new RuntimeException(e);
            }
        } else {
            serialDeleteObjects(objectKeys);
        }
    }

    public void serialDeleteObjects(List<String> objectKeys) {
        for (String objectKey: objectKeys) {
            deleteObject(objectKey);
        }
    }

    /**
     * The keys are cut into chunks of parallelDeleteThreadSize. With 40 keys and a size of 16,
     * that gives 3 tasks covering [0,16), [16,32) and [32,40). Each chunk is a subList view of
     * keys, so the caller must not structurally change the list while tasks run. An empty list
     * submits nothing and returns at once.
     */
    public void parallelDeleteObjects(List<String> keys, boolean skip404)
            throws ExecutionException, InterruptedException {
        int size = keys.size();
        int nThreads = size / parallelDeleteThreadSize + (size % parallelDeleteThreadSize == 0 ? 0 : 1);
        List<Future<Integer>> futures = new ArrayList<>(nThreads);
        for (int i = 0; i < nThreads; i++) {

            List<String> subList = keys.subList(parallelDeleteThreadSize * i,
                    Math.min(parallelDeleteThreadSize * (i + 1), size));

            futures.add(parallelDeleteExecutorService.submit(() -> {
                Integer j = 0;
                for (String key: subList) {
                    if (skip404) {
                        deleteObjectSkip404(key, null);
                    } else {
                        deleteObject(key, null);
                    }
                    j++;
                }
                return j;
            }));
        }
        log.debug("Parallel delete objects submitted, count: {}", size);

        // Waits on the futures in submission order, polling every millisecond. get rethrows a
        // task's failure as ExecutionException, which abandons waiting on the remaining futures.
        for (Future<Integer> f: futures) {
            for (;;) {
                if (f.isDone() && !f.isCancelled()) {
                    Integer count = f.get();
                    log.info("Delete finished, count: {}", count);
                    break;
                }
                Thread.sleep(1L);
            }
        }
    }

    /**
     * Both byteRangeStart and byteRangeEnd are inclusive offsets, and the caller gets the raw SDK
     * result including its stream.
     */
    public GetObjectResult retrieveBlock(String key, long byteRangeStart, long byteRangeEnd) {
        log.debug("Retrieve key: {}, byte range start: {}, byte range end: {}.",
                key, byteRangeStart, byteRangeEnd);
        return (new RetryHandler(1, context)).retryProcess(() -> {
            GetObjectRequest request = new GetObjectRequest(bucket, key);
            request.setRange(byteRangeStart, byteRangeEnd);
            return refreshAuth().getObject(request);
        }, this);
    }

    public void copyObject(String srcObjectKey, String dstObjectKey) {
        try {
            // computeIfAbsent issues at most one head-bucket request per bucket while it succeeds.
            // If the lambda throws, nothing is cached and the next copy asks again.
            if (shadowCopyCache.computeIfAbsent(bucket, k -> {
                HeadBucketResult result = refreshAuth().headBucket(k);
                return "true".equalsIgnoreCase(
                        result.getHeaders().getOrDefault("x-kss-shadowcopy", "false"));
            })) {
                log.info("Shadow copy object from {} to {}", srcObjectKey, dstObjectKey);
                // With the shadow-copy header set, a single server-side copy request is made
                // through the bulk copy path. Otherwise the object is copied as multipart ranges.
                parallelcopyObjects(Collections.singletonList(Pair.of(srcObjectKey, dstObjectKey)));
            } else {
                sendCopyParts(srcObjectKey, dstObjectKey);
            }
        } catch (ExecutionException | InterruptedException e) {
            log.error("Copy objects error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null unless storage-class support is enabled. Within that case, a missing source
     * class maps to Standard, STANDARD_IA maps to StandardInfrequentAccess, and any other value
     * maps to null, so no class is set on the request.
     */
    private StorageClass getStorageClass(ObjectMetadata meta) {
        StorageClass storageClass = null;
        if (isSupportKs3Storage) {
            String srcStorageClass = meta.getStorageClass();
            if (srcStorageClass == null) {
                storageClass = StorageClass.Standard;
            } else if (srcStorageClass.equals("STANDARD_IA")) {
                storageClass = StorageClass.StandardInfrequentAccess;
            }
        }
        return storageClass;
    }

    public void copyObject(ObjectMetadata srcMeta, String srcObjectKey, String dstObjectKey) {
        copyObject(srcMeta, srcObjectKey, dstObjectKey, null);
    }

    public void copyObject(ObjectMetadata srcMeta, String srcObjectKey, String dstObjectKey,
                           RateLimiter rateLimiter) {
        (new RetryHandler(rateLimiter, 3, context)).retryProcess(() -> {
            CopyObjectRequest request = new CopyObjectRequest(bucket, dstObjectKey, bucket,
                    srcObjectKey);
            // The header is set on every copy request in this class, with the value false for
            // x-kss-forbid-overwrite.
            request.getRequestConfig().getExtendHeaders().put("x-kss-forbid-overwrite","false");
            StorageClass storageClass = getStorageClass(srcMeta);
            if (storageClass != null) {
                request.setStorageClass(storageClass);
            }
            refreshAuth().copyObject(request);
        }, this);
    }

    /**
     * Appends the part's ETag to the shared list in the bean. Concurrent parts append in
     * completion order, which is why completeMultipartUpload sorts by part number. Each call runs
     * its own retries.
     */
    public void copyPart(RateLimiter rateLimiter, CopyPartBean bean) {
        (new RetryHandler(rateLimiter, 3, context)).retryProcess(() -> {
            CopyPartRequest copyRequest = new CopyPartRequest(bucket, bean.srcKey, bucket,
                    bean.dstKey, bean.partNum, bean.uploadId);
            copyRequest.setBeginRange(bean.beginRange);
            copyRequest.setEndRange(bean.endRange);
            copyRequest.getRequestConfig().getExtendHeaders().put("x-kss-forbid-overwrite","false");
            CopyResult copyResult = refreshAuth().copyPart(copyRequest);
            PartETag eTag = new PartETag();
            eTag.setPartNumber(bean.partNum);
            eTag.seteTag(copyResult.getETag());
            bean.eTags.add(eTag);
        }, this);
    }

    /**
     * Copies an object as a multipart upload whose parts are server-side range copies of blockSize
     * bytes. For example, a 73,400,320-byte source with 31,457,280-byte blocks gives part 1 [0,
     * 31457279], part 2 [31457280, 62914559] and part 3 [62914560, 73400319]. The source metadata
     * is read before the upload is initiated, so a missing source starts no upload.
     */
    public void sendCopyParts(String srcObjectKey, String dstObjectKey) throws ExecutionException,
            InterruptedException {
        // For an empty source, the loop below adds no parts and the upload is completed with an
        // empty ETag list.
        ObjectMetadata metaData = getMetadata(srcObjectKey);
        if (metaData == null) {
            throw new IllegalArgumentException("Copy source not found: " + srcObjectKey);
        }
        String uploadId = initMultipartUpload(dstObjectKey);
        ExecutorService copyPartService = null;
        try {
            copyPartService = Executors.newCachedThreadPool(new ThreadFactoryBuilder(
                    "parallel-copy-part-Thread-%d").build());
            List<PartETag> eTags = Collections.synchronizedList(new LinkedList<>());
            List<Triple<Integer, Long, Long>> params = new LinkedList<>();
            long beginRange = 0;
            int partNumber = 1;
            AtomicInteger handledNum = new AtomicInteger(0);
            long contentLength = metaData.getContentLength();
            while (beginRange < contentLength) {
                long endRange = Math.min(beginRange + blockSize, contentLength) - 1;
                params.add(Triple.of(partNumber, beginRange, endRange));
                beginRange = endRange + 1;
                partNumber++;
            }
            int totalNum = partNumber - 1;
            List<Future<Integer>> futures = new ArrayList<>(params.size());

            for (Triple<Integer, Long, Long> item: params) {
                CopyPartBean bean = new CopyPartBean(srcObjectKey, dstObjectKey, uploadId,
                        item.getLeft(), item.getMiddle(), item.getRight(), eTags, handledNum, totalNum);
                futures.add(copyPartService.submit(() -> {
                    // This outer handler retries the whole copyPart call, which itself already
                    // retries, so attempts multiply.
                    new RetryHandler(true, 3, context).retryProcess(() -> {
                        copyPart(null, bean);
                    }, this);
                    return 1;
                }));
            }

            // Any part failure surfaces here as ExecutionException, before completeMultipartUpload
            // runs. The finally block then shuts down the per-call pool, which lets
            // already-submitted tasks finish.
            for (Future<Integer> f: futures) {
                for (;;) {
                    if (f.isDone() && !f.isCancelled()) {
                        Integer count = f.get();
                        log.info("Copy part finished, count: {}", count);
                        break;
                    }
                    Thread.sleep(1L);
                }
            }

            completeMultipartUpload(dstObjectKey, uploadId, eTags, null);
        } finally {
            assert copyPartService != null;
            copyPartService.shutdown();
        }
    }

    /**
     * Each pair is source key on the left and destination key on the right, both in this bucket.
     * The pairs are cut into chunks of parallelCopyThreadSize, so 33 pairs with a size of 16 make
     * 3 tasks. No storage class is set here, unlike copyObject with metadata.
     */
    public void parallelcopyObjects(List<Pair<String, String>> keys) throws ExecutionException, InterruptedException {
        int size = keys.size();
        log.debug("Parallel copy objects submitted, count: {}", size);
        int nTasks = size / parallelCopyThreadSize + (size % parallelCopyThreadSize == 0 ? 0 : 1);
        List<Future<Integer>> futures = new ArrayList<>(nTasks);
        for (int i = 0; i < nTasks; i++) {
            List<Pair<String, String>> subList = keys.subList(parallelCopyThreadSize * i,
                    Math.min(parallelCopyThreadSize * (i + 1), size));
            futures.add(parallelCopyExecutorService.submit(() -> {
                int j = 0;
                for (Pair<String, String> key: subList) {
                    (new RetryHandler(true, 3, context)).retryProcess(() -> {
                        CopyObjectRequest request = new CopyObjectRequest(bucket, key.getRight(),
                                bucket, key.getLeft());
                        request.getRequestConfig().getExtendHeaders().put("x-kss-forbid-overwrite",
                                "false");
                        refreshAuth().copyObject(request);
                    }, this);
                    j++;
                }
                return j;
            }));
        }

        for (Future<Integer> f: futures) {
            for (;;) {
                if (f.isDone() && !f.isCancelled()) {
                    Integer count = f.get();
                    log.info("Copy finished, count: {}", count);
                    break;
                }
                Thread.sleep(1L);
            }
        }
    }


    public void createEmptyObject(String objectKey) {
        createEmptyObject(objectKey, null);
    }

    /**
     * The zero-length metadata is built once and reused by every attempt; a fresh empty stream is
     * created per attempt.
     */
    public void createEmptyObject(String objectKey, RateLimiter rateLimiter) {
        ObjectMetadata om = new ObjectMetadata();
        om.setContentLength(0);
        (new RetryHandler(rateLimiter, 3, context)).retryProcess(() -> {
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey,
                    new ByteArrayInputStream(new byte[0]), om);
            refreshAuth().putObject(putObjectRequest);
        }, this);
    }

    public String initMultipartUpload(String objectKey) {
        return initMultipartUpload(objectKey, null);
    }

    /**
     * A storage class is set only when support is enabled and the configured name equals Standard
     * or StandardInfrequentAccess exactly, case included. Any other name leaves the request
     * without a class.
     */
    public String initMultipartUpload(String objectKey, RateLimiter rateLimiter) {
        InitiateMultipartUploadResult result = (new RetryHandler(rateLimiter, 3, context))
                .retryProcess(() -> {
                    InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
                            bucket, objectKey);
                    if (isSupportKs3Storage) {
                        if (ks3StorageClass.equals("Standard")) {
                            request.setStorageClass(StorageClass.Standard);
                        } else if (ks3StorageClass.equals("StandardInfrequentAccess")) {
                            request.setStorageClass(StorageClass.StandardInfrequentAccess);
                        }
                    }
                    return refreshAuth().initiateMultipartUpload(request);
                }, this);
        return result.getUploadId();
    }

    /**
     * The buffer's block id is used as the part number. When uploadPartSleepBound is positive,
     * each attempt first waits 1 + nextInt(bound) seconds, so a bound of 5 gives 1 to 5 seconds.
     * An interruption only cuts the wait short, and the part is still sent.
     */
    public PartETag uploadPart (Ks3BlockBuffer ks3BlockBuffer, String uploadId, RateLimiter rateLimiter,
                                int blockLength) throws Ks3ClientException, Ks3ServiceException {
        return (new RetryHandler(rateLimiter, 3, context)).retryProcess(() -> {
            if (uploadPartSleepBound>0) {
                log.info("sleepMoreThan1S in uploadPart");
                try {
                    TimeUnit.SECONDS.sleep(1 + (new Random()).nextInt(uploadPartSleepBound));
                } catch (InterruptedException ignored) {
                    log.error("SleepMoreThan1S in uploadPart interrupted", ignored);
                }
            }
            ks3BlockBuffer.refreshInputData(blockLength);
            UploadPartRequest uploadPartRequest = new UploadPartRequest(bucket, ks3BlockBuffer.getKey(), uploadId,
                    ks3BlockBuffer.getBlockId(), ks3BlockBuffer.inBuffer, blockLength);
            return refreshAuth().uploadPart(uploadPartRequest);
        }, this);
    }

    /**
     * Each attempt opens a new stream on the file and sends partSize bytes from its start. A
     * missing file becomes an unchecked exception that carries only the message.
     */
    public PartETag uploadPart(String objectKey, File file, String uploadId, int partId, long partSize) {
        return (new RetryHandler(3, context)).retryProcess(() -> {
            try {
                InputStream content = new FileInputStream(file);
                UploadPartRequest uploadPartRequest =
                        new UploadPartRequest(bucket, objectKey, uploadId, partId, content, partSize);
                return refreshAuth().uploadPart(uploadPartRequest);
            } catch (FileNotFoundException e) {
                log.warn(e.getMessage());
                throw new RuntimeException(e.getMessage());
            }
        }, this);
    }

    public void completeMultipartUpload(String objectKey, String uploadId, List<PartETag> eTags) {
        completeMultipartUpload(objectKey, uploadId, eTags, null);
    }

    /**
     * The list is sorted in place, before any attempt, so the caller's list order changes too.
     */
    public void completeMultipartUpload(String objectKey, String uploadId, List<PartETag> eTags, RateLimiter rateLimiter) {
        // Parts may be added out of order, so sort them by part number.
        Collections.sort(eTags, (part1, part2) -> part1.getPartNumber() - part2.getPartNumber());
        (new RetryHandler(rateLimiter, 3, context)).retryProcess(() -> {
            CompleteMultipartUploadRequest completeMultipartUploadRequest =
                    new CompleteMultipartUploadRequest(bucket, objectKey, uploadId, eTags);
            return refreshAuth().completeMultipartUpload(completeMultipartUploadRequest);
        }, this);
    }

    /**
     * Any nonzero value counts as true, so both 1 and -1 enable the option.
     */
    private boolean intValToBoolean(int val) {
        if (val == 0) {
            return false;
        } else {
            return true;
        }
    }

    public Configuration getConf() {
        return conf;
    }

    /**
     * The flag is read from configuration on every call and defaults to on. Only when it is off is
     * the request altered, through Utils.noUseGzip.
     */
    public void checkIsRequestCompress(Ks3WebServiceRequest request) {
        boolean isON = conf.getBoolean("fs.ks3.request.compress.on", true);
        if (!isON) {
            Utils.noUseGzip(request);
        }
    }

    /**
     * Resolves the path with the working directory captured in initialize.
     */
    public String pathToKey(Path path) {
        return Ks3FileSystem.pathToKey(path, workingDir);
    }

    /**
     * The client and credentials client are set to null after shutdown, so a repeated close skips
     * them. The two shared pools are only shut down, which lets queued delete and copy tasks
     * finish.
     */
    public void close() {
        log.debug("Close ks3 client, parallel copy and parallel delete");
        log.debug("Close stack {}", Arrays.toString(Thread.currentThread().getStackTrace())
                .replace(',','\n'));
        if (ks3Client != null) {
            ks3Client.shutdown();
            ks3Client = null;
        }
        if (null != rangerCredentialsClient) {
            rangerCredentialsClient.close();
            rangerCredentialsClient = null;
        }
        parallelCopyExecutorService.shutdown();
        parallelDeleteExecutorService.shutdown();
    }


    /**
     * Callback that receives a MultiActionEngine to drive.
     */
    public interface EngineSender {
        void run(MultiActionEngine engine);
    }
}
