// Stand-in for the KS3 client (stubs/): keeps the objects in a local folder, the endpoint, so that
// several processes share them.
package com.ksyun.ks3.service;

import com.ksyun.ks3.AutoAbortInputStream;
import com.ksyun.ks3.dto.Authorization;
import com.ksyun.ks3.dto.CompleteMultipartUploadResult;
import com.ksyun.ks3.dto.CopyResult;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CopyObjectRequest;
import com.ksyun.ks3.service.request.CopyPartRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Each bucket is a folder under the endpoint. A key's segments but the last become folders
 * "d_<segment>", the last a file "o_<segment>" (segments URL-encoded), so "a", "a/" and "a/b" each
 * have a place of their own. Writes go to a temporary file that is then moved into place, so no
 * reader sees half an object. Uploads keep their parts under ".uploads/<upload id>/".
 */
public class Ks3Client implements Ks3 {
    private Authorization auth;
    private Path root;

    public Ks3Client(Authorization auth) {
        this.auth = auth;
    }

    /**
     * Unlike the real client, which sends signed HTTP requests to a service at the endpoint, this
     * one reads the endpoint as a local folder path and keeps every bucket and object as files
     * under it.
     */
    public Ks3Client withKs3config(Ks3ClientConfig config) {
        this.root = Paths.get(config.getEndpoint());
        return this;
    }

    @Override
    public void setAuth(Authorization auth) {
        // The credentials are stored but never checked, so any key pair or token is accepted here;
        // the real service refuses requests whose signature does not match its keys.
        this.auth = auth;
    }

    @Override
    public void shutdown() {
        // no connections to release
    }

    @Override
    public HeadBucketResult headBucket(String bucket) {
        if (!Files.isDirectory(root.resolve(bucket))) {
            throw new Ks3ServiceException(404, "NoSuchBucket " + bucket);
        }
        return new HeadBucketResult(new HashMap<>());
    }

    @Override
    public HeadObjectResult headObject(HeadObjectRequest request) {
        Path file = existing(request.getBucket(), request.getKey());
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            long modified = attrs.lastModifiedTime().toMillis();
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(attrs.size());
            meta.setLastModified(new Date(modified));
            meta.setETag(eTag(attrs.size(), modified));
            return new HeadObjectResult(meta);
        } catch (IOException e) {
            throw new Ks3ClientException("head " + request.getKey(), e);
        }
    }

    @Override
    public GetObjectResult getObject(GetObjectRequest request) {
        Path file = existing(request.getBucket(), request.getKey());
        try {
            long size = Files.size(file);
            long start = request.getRangeStart();
            long end = request.getRangeEnd() < 0 || request.getRangeEnd() >= size
                    ? size - 1 : request.getRangeEnd();
            if (start > 0 && start >= size) {
                throw new Ks3ServiceException(416, "InvalidRange " + start + " of " + size);
            }
            FileChannel channel = FileChannel.open(file);
            channel.position(start);
            InputStream in = new BoundedInputStream(Channels.newInputStream(channel),
                    Math.max(0, end - start + 1));
            // The request id is a fresh random UUID here, not one issued by a service.
            return new GetObjectResult(new Ks3Object(request.getKey(), new AutoAbortInputStream(in)),
                    UUID.randomUUID().toString());
        } catch (IOException e) {
            throw new Ks3ClientException("get " + request.getKey(), e);
        }
    }

    @Override
    public void putObject(PutObjectRequest request) {
        try (InputStream in = request.getFile() != null
                ? Files.newInputStream(request.getFile().toPath()) : request.getContent()) {
            Path tmp = write(request.getBucket(), in);
            publish(tmp, objectPath(request.getBucket(), request.getKey()));
        } catch (IOException e) {
            throw new Ks3ClientException("put " + request.getKey(), e);
        }
    }

    /**
     * The request's storage class is ignored here, so the copy is stored like any other file; the
     * real service gives the copy the class the request names.
     */
    @Override
    public CopyResult copyObject(CopyObjectRequest request) {
        Path src = existing(request.getSourceBucket(), request.getSourceKey());
        try (InputStream in = Files.newInputStream(src)) {
            Path dst = objectPath(request.getBucket(), request.getKey());
            publish(write(request.getBucket(), in), dst);
            return new CopyResult(eTag(dst));
        } catch (IOException e) {
            throw new Ks3ClientException("copy " + request.getSourceKey(), e);
        }
    }

    @Override
    public void deleteObject(String bucket, String key) {
        try {
            if (!Files.deleteIfExists(objectPath(bucket, key))) {
                throw new Ks3ServiceException(404, "NoSuchKey " + key);
            }
        } catch (IOException e) {
            throw new Ks3ClientException("delete " + key, e);
        }
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest request) {
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String marker = request.getMarker();
        String delimiter = request.getDelimiter();
        List<Ks3ObjectSummary> summaries = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        String last = null;
        for (Ks3ObjectSummary object : objects(request.getBucket(), prefix).values()) {
            String key = object.getKey();
            if (marker != null && key.compareTo(marker) <= 0) {
                continue;
            }
            String commonPrefix = null;
            if (delimiter != null && !delimiter.isEmpty()) {
                int index = key.indexOf(delimiter, prefix.length());
                if (index >= 0) {
                    commonPrefix = key.substring(0, index + delimiter.length());
                    // keys after a marker that is itself a common prefix, or after one just taken
                    if (commonPrefix.equals(last) || (marker != null && commonPrefix.compareTo(marker) <= 0)) {
                        continue;
                    }
                }
            }
            if (summaries.size() + prefixes.size() >= request.getMaxKeys()) {
                return new ObjectListing(summaries, prefixes, true, last);
            }
            if (commonPrefix != null) {
                prefixes.add(commonPrefix);
                last = commonPrefix;
            } else {
                summaries.add(object);
                last = key;
            }
        }
        return new ObjectListing(summaries, prefixes, false, null);
    }

    @Override
    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        // Neither the key nor the storage class is recorded, so the upload belongs only to its
        // bucket, and completion writes to whatever key the complete request names. The real
        // service binds an upload id to the key it was started for.
        String uploadId = UUID.randomUUID().toString();
        try {
            Files.createDirectories(uploadDir(request.getBucket(), uploadId));
        } catch (IOException e) {
            throw new Ks3ClientException("initiate " + request.getKey(), e);
        }
        return new InitiateMultipartUploadResult(uploadId);
    }

    @Override
    public PartETag uploadPart(UploadPartRequest request) {
        Path dir = existingUpload(request.getBucket(), request.getUploadId());
        try {
            Path part = dir.resolve(String.valueOf(request.getPartNumber()));
            publish(write(request.getBucket(), new BoundedInputStream(request.getContent(),
                    request.getPartSize())), part);
            PartETag eTag = new PartETag();
            eTag.setPartNumber(request.getPartNumber());
            eTag.seteTag(eTag(part));
            return eTag;
        } catch (IOException e) {
            throw new Ks3ClientException("upload part " + request.getKey(), e);
        }
    }

    @Override
    public CopyResult copyPart(CopyPartRequest request) {
        GetObjectRequest get = new GetObjectRequest(request.getSourceBucket(), request.getSourceKey());
        get.setRange(request.getBeginRange(), request.getEndRange());
        Path dir = existingUpload(request.getBucket(), request.getUploadId());
        try (InputStream in = getObject(get).getObject().getObjectContent()) {
            Path part = dir.resolve(String.valueOf(request.getPartNumber()));
            publish(write(request.getBucket(), in), part);
            return new CopyResult(eTag(part));
        } catch (IOException e) {
            throw new Ks3ClientException("copy part " + request.getKey(), e);
        }
    }

    @Override
    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
        Path dir = existingUpload(request.getBucket(), request.getUploadId());
        List<PartETag> parts = new ArrayList<>(request.getPartETags());
        parts.sort(Comparator.comparingInt(PartETag::getPartNumber));
        try {
            Path tmp = write(request.getBucket(), null);
            try (OutputStream out = Files.newOutputStream(tmp)) {
                for (PartETag eTag : parts) {
                    Path part = dir.resolve(String.valueOf(eTag.getPartNumber()));
                    // Only the presence of each part's file is checked, and the ETags listed in
                    // the request are never compared; the real service rejects a listed part whose
                    // ETag does not match.
                    if (!Files.isRegularFile(part)) {
                        throw new Ks3ServiceException(400, "InvalidPart " + eTag.getPartNumber());
                    }
                    Files.copy(part, out);
                }
            }
            Path dst = objectPath(request.getBucket(), request.getKey());
            publish(tmp, dst);
            try (Stream<Path> files = Files.list(dir)) {
                for (Path part : (Iterable<Path>) files::iterator) {
                    Files.delete(part);
                }
            }
            Files.delete(dir);
            return new CompleteMultipartUploadResult(eTag(dst));
        } catch (IOException e) {
            throw new Ks3ClientException("complete " + request.getKey(), e);
        }
    }

    private Path objectPath(String bucket, String key) {
        Path path = root.resolve(bucket);
        String[] segments = key.split("/", -1);
        for (int i = 0; i < segments.length - 1; i++) {
            path = path.resolve("d_" + encode(segments[i]));
        }
        return path.resolve("o_" + encode(segments[segments.length - 1]));
    }

    private Path existing(String bucket, String key) {
        Path file = objectPath(bucket, key);
        if (!Files.isRegularFile(file)) {
            throw new Ks3ServiceException(404, "NoSuchKey " + key);
        }
        return file;
    }

    private Path uploadDir(String bucket, String uploadId) {
        return root.resolve(bucket).resolve(".uploads").resolve(encode(uploadId));
    }

    private Path existingUpload(String bucket, String uploadId) {
        Path dir = uploadDir(bucket, uploadId);
        if (!Files.isDirectory(dir)) {
            throw new Ks3ServiceException(404, "NoSuchUpload " + uploadId);
        }
        return dir;
    }

    /**
     * Writes the stream (nothing when null) to a new temporary file of the bucket.
     */
    private Path write(String bucket, InputStream in) throws IOException {
        Path tmpDir = Files.createDirectories(root.resolve(bucket).resolve(".tmp"));
        Path tmp = tmpDir.resolve(UUID.randomUUID().toString());
        if (in == null) {
            Files.createFile(tmp);
        } else {
            Files.copy(in, tmp);
        }
        return tmp;
    }

    private static void publish(Path tmp, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String eTag(Path file) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        return eTag(attrs.size(), attrs.lastModifiedTime().toMillis());
    }

    /**
     * Here an ETag is the size and the modification time in hex, not a content digest as the real
     * service gives: 255 bytes modified at 4096 ms give "ff-1000", and the same bytes rewritten
     * later get a different ETag.
     */
    private static String eTag(long size, long modified) {
        return Long.toHexString(size) + "-" + Long.toHexString(modified);
    }

    /**
     * The objects under prefix, in lexical key order; only the folder of prefix's whole segments
     * is walked.
     */
    private TreeMap<String, Ks3ObjectSummary> objects(String bucket, String prefix) {
        Path bucketDir = root.resolve(bucket);
        Path start = objectPath(bucket, prefix).getParent();
        TreeMap<String, Ks3ObjectSummary> objects = new TreeMap<>();
        if (!Files.isDirectory(start)) {
            return objects;
        }
        try {
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.getFileName().toString().startsWith("o_")) {
                        List<String> segments = new ArrayList<>();
                        for (Path name : bucketDir.relativize(file)) {
                            segments.add(decode(name.toString().substring(2)));
                        }
                        String key = String.join("/", segments);
                        long modified = attrs.lastModifiedTime().toMillis();
                        if (key.startsWith(prefix)) {
                            objects.put(key, new Ks3ObjectSummary(key, attrs.size(), new Date(modified),
                                    eTag(attrs.size(), modified)));
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // removed by another writer while walking
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new Ks3ClientException("list " + prefix, e);
        }
        return objects;
    }

    private static String encode(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
