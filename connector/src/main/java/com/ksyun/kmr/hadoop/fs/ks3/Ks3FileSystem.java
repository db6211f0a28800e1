/*
 * Implements a Hadoop FileSystem over one KS3 bucket, mapping each path to an object key relative
 * to the bucket root. A directory is either a zero-length object whose key ends in "/" or a prefix
 * with objects under it. initialize must run before any other call, because every operation
 * depends on the store, uri, workingDir and Ranger client it sets up. Most public calls first
 * check Ranger permission for the user captured at initialize and then resolve the path through
 * getFileStatus. Rename copies objects to their new keys and deletes the sources, and reads share
 * the bounded I/O pool created in initialize.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.fs.ks3.committer.CommitInfoFileCommitter;
import com.ksyun.kmr.hadoop.fs.ks3.requestbuilder.ListDir;
import com.ksyun.kmr.hadoop.fs.ks3.requestbuilder.ListFileStatus;
import com.ksyun.kmr.hadoop.fs.ks3.requestbuilder.ListLocatedFileStatus;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ranger.security.authorization.AccessType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.NoSuchPaddingException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BufferedFSInputStream;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvavel.com.google.common.base.Preconditions;
import valvavel.com.google.common.util.concurrent.ThreadFactoryBuilder;
import valvavel.org.apache.commons.lang3.StringUtils;
import valvavel.org.apache.commons.lang3.tuple.Pair;

public class Ks3FileSystem extends FileSystem {

    private static final Logger LOG = LoggerFactory.getLogger(Ks3FileSystem.class);

    public URI uri; //ks3://bucket

    /**
     * Defaults to /user/<JVM user.name> qualified against the bucket URI; pathToKey resolves
     * relative paths against it.
     */
    public Path workingDir;

    private Ks3FileSystemStore store;

    /**
     * Reported as the block size for every path; the default 134217728 is 128 * 1024 * 1024 bytes.
     */
    public long ks3BlockSize;

    /**
     * When true, getFileStatus(Path) falls back to listing the prefix, so a directory with objects
     * but no marker object is still found.
     */
    public boolean ks3CheckSub;

    /**
     * Shared by the input streams opened here and shut down in close.
     */
    private ExecutorService boundedIOThreadPool;

    /**
     * A missing key ending in one of these suffixes is reported as not found without probing for a
     * directory of that name.
     */
    private String[] fileSuffixWhitelistArray;

    /**
     * Captured once in initialize; every permission check in this class uses this user, not the
     * caller's current user.
     */
    private UserGroupInformation currentUser;

    private RangerCredentialsClient rangerCredentialsClient;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        // Runs first because it sets up the inherited statistics object that store.initialize
        // receives below.
        super.initialize(name, conf);
        // uri == ks3://bucket
        uri = URI.create(name.getScheme() + "://" + name.getAuthority());

        workingDir = new Path("/user", System.getProperty("user.name"))
                .makeQualified(uri, null);

        // Must precede getCurrentUser so the user is resolved with this configuration's security
        // settings.
        UserGroupInformation.setConfiguration(conf);
        currentUser = UserGroupInformation.getCurrentUser();

        store = new Ks3FileSystemStore();
        store.initialize(uri, workingDir, statistics, conf);

        // Taken from the store, so the store has to be initialized before this line.
        rangerCredentialsClient = store.getRangerCredentialsClient();

        ks3BlockSize = conf.getLong("fs.ks3.block.size",
                134217728L);

        ks3CheckSub = conf.getBoolean("fs.ks3.check.subdir.in.getfilestatus",
                true);

        // May be null, which the suffix loop in getFileStatus allows for.
        fileSuffixWhitelistArray = conf.getStrings("fs.ks3.file.suffix.whitelist", ".bmp,.gif,.jpeg,.jpg,.png,.psd,.txt,.wma,.pdf,.docx,.xlsx,.html,.htm,.wav,.csv,.ppt,.pptx,.json,.parquet,.orc,.doc,.xls,.mp3,.mp4,.gif,.xml,.exe,.snappy,.gz,.tar,.zip,.lzo,.avro".split(","));

        int uploadThreadPoolSize     = conf.getInt("fs.ks3.upload.thread.pool",
                10);
        int readAheadPoolSize        = conf.getInt("fs.ks3.read.ahead.queue.size",
                10);

        // With the defaults the core size is 10 + 10 = 20, and the maximum is max(20, 2 * cores +
        // 1), which is 33 on a 16-core machine.
        int ioCoreTaskSize = uploadThreadPoolSize + readAheadPoolSize;
        int ioMaxTaskSize = Math.max(
                uploadThreadPoolSize + readAheadPoolSize,
                Runtime.getRuntime().availableProcessors() * 2 + 1);

        // An explicit maximum caps both sizes: with a maximum of 8 and the default sizes, core
        // becomes min(20, 8) = 8 and max becomes 8.
        if (conf.get("fs.ks3.io.thread.pool.maxSize") != null) {
            int ioThreadPoolMaxSize = conf.getInt("fs.ks3.io.thread.pool.maxSize",
                    Constants.DEFAULT_IO_THREAD_POOL_MAX_SIZE);
            Preconditions.checkArgument(ioThreadPoolMaxSize > 0,
                    String.format("The ioThreadPoolMaxSize[%d] should be positive.", ioThreadPoolMaxSize));
            ioCoreTaskSize = Math.min(ioCoreTaskSize, ioThreadPoolMaxSize);
            ioMaxTaskSize  = ioThreadPoolMaxSize;
        }

        long threadKeepAlive = conf.getLong("fs.ks3.threads.keep.alive.time",
                60L);
        Preconditions.checkArgument(threadKeepAlive > 0,
                String.format("The threadKeepAlive [%d] should be positive.", threadKeepAlive));

        // The queue holds as many tasks as there are core threads. ThreadPoolExecutor adds threads
        // beyond the core only once the queue is full, and it calls the handler below only when
        // the queue and the maximum thread count are both exhausted.
        this.boundedIOThreadPool = new ThreadPoolExecutor(
                ioCoreTaskSize, ioMaxTaskSize, threadKeepAlive, TimeUnit.SECONDS,
                // submitters block when the queue is full
                new LinkedBlockingQueue<Runnable>(ioCoreTaskSize),
                new ThreadFactoryBuilder().setNameFormat("ks3-transfer-shared-%d")
                        .setDaemon(true).build(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // Instead of dropping a task, put blocks the submitting thread until the
                        // queue has room, which throttles callers. After shutdown, or if the wait
                        // is interrupted, the submission fails with RejectedExecutionException.
                        if (!executor.isShutdown()) {
                            try {
                                executor.getQueue().put(r);
                            } catch (InterruptedException e) {
                                LOG.error("put a io task into the download thread pool occurs an exception.",
                                        e);
                                throw new RejectedExecutionException("Putting the io task failed due to the interruption", e);
                            }
                        } else {
                            LOG.error("The bounded io thread pool has been shutdown.");
                            throw new RejectedExecutionException("The bounded io thread pool has been shutdown");
                        }
                    }
                });

        ReadBufferHolder.initialize(
                conf.getLong("fs.ks3.read.buffer.pool.capacity", -1L));

        setConf(conf);
    }

    @Override
    public long getDefaultBlockSize(Path f) {
        return ks3BlockSize;
    }

    @Override
    public String getScheme() {
        return "ks3";
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {

        // Also performs the Ranger READ check; a missing path surfaces here as
        // FileNotFoundException.
        FileStatus fileStatus = getFileStatus(f);
        if (fileStatus.isDirectory()) {
            throw new FileNotFoundException("Can't open " + f
                    + " because it is a directory");
        }

        // The stream receives the file length from the status already fetched, together with the
        // shared I/O pool.
        Ks3InputStream ks3InputStream = new Ks3InputStream(getConf(), pathToKey(f),
                fileStatus.getLen(), store, statistics, this.boundedIOThreadPool);

        return new FSDataInputStream(new BufferedFSInputStream(ks3InputStream, bufferSize));
    }

    @Override
    public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
                                     int bufferSize, short replication, long blockSize,
                                     Progressable progress) throws IOException {

        Path targetPath = toQ(f);

        rangerCredentialsClient.checkPermission(targetPath, AccessType.WRITE, currentUser);

        // Without overwrite an existing file or directory is refused; with overwrite no existence
        // check is made.
        if (!overwrite && exists(targetPath)) {
            throw new FileAlreadyExistsException(targetPath + " already exists");
        }

        /*
         * if the directory of targetPath does not exists, mkdirs for it.
          */
        Path targetParentPath = targetPath.getParent();
        if (targetParentPath != null) {
            // mkdirs creates marker objects for the parent and any missing ancestors, returns at
            // once if the parent is already a directory, and throws FileAlreadyExistsException if
            // the parent is a file.
            mkdirs(targetParentPath);
        }

        // With no key seed the object is written unencrypted; the key size defaults to 128.
        String keySeed = getConf().get("fs.ks3.client.encrypt.key.seed", null);
        int keySize = getConf().getInt("fs.ks3.client.encrypt.key.size",
                128);

        OutputStream ks3OutputStream;
        // A file under the committer's pending directory is written with two keys: the final key
        // from getDirectOutputPath and the temporary key of the path itself.
        if (targetPath.toString().contains(CommitInfoFileCommitter.PENDING_DIR_NAME)) {
            String directOutKey = pathToKey(getDirectOutputPath(targetPath));
            String tempKey = pathToKey(targetPath);

            ks3OutputStream = new Ks3OutputStream(store, directOutKey, tempKey);
        } else {
            String targetKey = pathToKey(targetPath);

            ks3OutputStream = new Ks3OutputStream(store, targetKey);
        }

        // The cipher stream wraps the KS3 stream, so bytes are encrypted before they reach the
        // store; the cipher setup failures are rethrown as IOException.
        if(null != keySeed) {
            try {
                ks3OutputStream = Utils.getCipherOutputStream(ks3OutputStream, keySeed, keySize);
            } catch (NoSuchPaddingException |
                    NoSuchAlgorithmException |
                    InvalidKeyException e) {
                throw new IOException("Cipher exception: Can not get CipherOutputStream.", e);
            }
        }
        return new FSDataOutputStream(ks3OutputStream, statistics);
    }

    @Override
    public FSDataOutputStream createNonRecursive(Path path, FsPermission permission,
                                                 EnumSet<CreateFlag> flags, int bufferSize, short replication, long blockSize,
                                                 Progressable progress) throws IOException {
        // getFileStatus throws FileNotFoundException for a missing parent, so no parent
        // directories are created here, unlike in create.
        Path parent = path.getParent();
        // expect this to raise an exception if the parent does not exist
        if (parent != null && !getFileStatus(parent).isDirectory()) {
            throw new FileAlreadyExistsException("Not a directory: " + parent);
        }
        // Overwrite is enabled only when the flags contain OVERWRITE.
        return create(path, permission,
                flags.contains(CreateFlag.OVERWRITE), bufferSize,
                replication, blockSize, progress);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize,
                                     Progressable progress) throws IOException {
        // Append is never supported; every call throws.
        throw new IOException("KS3 File System not supporting Append operation");
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        // The cost is logged in finally, so it is recorded on a false result or an exception as
        // well.
        StopWatch sw = new StopWatch().start();
        try {
            return rename0(src, dst);
        } finally {
            long costTime = sw.now(TimeUnit.MILLISECONDS);
            LOG.info("rename cost {} ms", costTime);
        }
    }

    public boolean rename0(Path src, Path dst) throws IOException {

		String srcKey = pathToKey(src);
        String dstKey = pathToKey(dst);
        // Both source and destination need WRITE permission, and the check runs before any other
        // validation.
        rangerCredentialsClient.checkPermission(src, AccessType.WRITE, currentUser);
        rangerCredentialsClient.checkPermission(dst, AccessType.WRITE, currentUser);

        // An empty key is the bucket root, so renaming from or onto the root returns false.
        if (srcKey.isEmpty() || dstKey.isEmpty()) {
            return false;
        }
        
        Ks3FileStatus srcStatus;
        try {
            // Passing true always lists the prefix, whatever the configured flag, so a directory
            // with no marker object can still be renamed.
            srcStatus = getFileStatus(src,true);
        } catch (FileNotFoundException e) {
            LOG.error("Rename: src not found {}", src);
            return false;
        }

        // Renaming onto itself succeeds only for a file; for a directory it returns false.
        if (srcKey.equals(dstKey)) {
            return srcStatus.isFile();
        }

        Ks3FileStatus dstStatus = null;
        try {
            dstStatus = getFileStatus(dst,true);
			
			// Together with the checks below, an existing destination is accepted only when it is
			// an empty directory and the source is also a directory; a file is never moved into an
			// existing directory.
			if (dstStatus.isFile()) {
				return false;
			}
			
			if (dstStatus.isDirectory() && isNotEmptyDir(dstStatus)) {
				return false;
			}
			
            if (srcStatus.isFile() && dstStatus.isDirectory()) {
                return false;
            }
        } catch (FileNotFoundException e) {
            // A missing destination is allowed only when its parent is the root or an existing
            // directory; otherwise false is returned.
            Path parent = dst.getParent();
            // dst parent is not root
            if (!pathToKey(parent).isEmpty()) {
                try {
                    //check dst parent
                    Ks3FileStatus dstParentStatus = getFileStatus(parent);
                    if (!dstParentStatus.isDirectory()) {
                        return false;
                    }
                } catch (FileNotFoundException e2) {
                    return false;
                }
            }
        }

        if (srcStatus.isFile()) {
            // The file is copied and then deleted; the status already fetched is passed on so
            // delete does not look it up again.
            store.copyObject(srcKey, dstKey);
            delete(src,false, srcStatus);
        } else {
            // The trailing slashes make the prefix test below compare whole segments: "ab/" does
            // not start with "a/", so a sibling such as "ab" is not mistaken for a child.
            if (!dstKey.endsWith("/")) {
                dstKey = dstKey + "/";
            }

            if (!srcKey.endsWith("/")) {
                srcKey = srcKey + "/";
            }

            // A destination inside the source, such as src "a/" and dst "a/b/", would copy the
            // tree into itself, so it is refused.
            if (dstKey.startsWith(srcKey)) {
                return false;
            }

            ListDir listDir = new ListDir(store, srcKey, true);
            // Copies that are effectively final, so the lambda below can capture them.
            String finalSrcKey = srcKey;
            String finalDstKey = dstKey;
            // compareAndSet keeps only the first error, even when later batches also fail.
            AtomicReference<Exception> failure = new AtomicReference<>();

            listDir.genStream().forEach(batch -> {
                List<Pair<String, String>> keys = new ArrayList<Pair<String, String>>();
                for (Ks3ObjectSummary summary : batch.objectSummaries) {
                    String itemSrcKey = summary.getKey();
                    // Each key keeps its path below the source prefix: with src "a/" and dst "b/",
                    // "a/x/y.txt" maps to "b/x/y.txt".
                    String itemDstKey = finalDstKey + itemSrcKey.substring(finalSrcKey.length());
                    keys.add(Pair.of(itemSrcKey, itemDstKey));
                }

                List<String> deleteForError = new ArrayList<>();
                List<String> deleteSrcKeys = new ArrayList<>();
                for (Pair<String, String> key : keys) {
                    deleteSrcKeys.add(key.getLeft());
                    deleteForError.add(key.getRight());
                }

                // Each listed batch is copied and then its sources are deleted. If the copy fails,
                // the batch's destination keys are deleted; if only deleting the sources fails, the
                // copies stay, as some sources are gone. The error is logged, the remaining batches
                // still run, and the rename then throws the first error.
                boolean copied = false;
                try {
                    store.parallelcopyObjects(keys);
                    copied = true;
                    store.parallelDeleteObjects(deleteSrcKeys, true);
                } catch (Exception e1) {
                    LOG.error("Exception in rename0 parallel copy.", e1);
                    failure.compareAndSet(null, e1);
                    try {
                        if (!copied) {
                            store.parallelDeleteObjects(deleteForError, true);
                        }
                    } catch (Exception e) {
                        LOG.error("Exception in rename0 parallel delete.", e);
                    }
                }
            });
            // Thrown only after every batch has been attempted.
            if (failure.get() != null) {
                throw new IOException("Rename " + src + " to " + dst + " failed", failure.get());
            }
        }

        return true;
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        Ks3FileStatus status;
        try {
            // A missing path returns false instead of throwing; this lookup also does the READ
            // check, and the overload below does the WRITE check.
            status = getFileStatus(f);
        } catch (FileNotFoundException e) {
            return false;
        }

        return delete(f, recursive, status);
    }

    /**
     * The caller supplies the status, so no lookup is repeated; rename0 uses this to delete a
     * source it has just inspected.
     */
    public boolean delete(Path f, boolean recursive, Ks3FileStatus status) throws IOException {
        String key = pathToKey(f);
        rangerCredentialsClient.checkPermission(f, AccessType.WRITE, currentUser);

        if (status.isDirectory()) {
            // Reuses a non-empty flag cached on the status, and otherwise lists the directory.
            boolean isNotEmptyDirectory = isNotEmptyDir(status);
            if(!recursive && isNotEmptyDirectory) {
                throw new IOException("Path is a folder: " + f + " and it is not an empty directory");
            }

            if (!key.endsWith("/")) {
                key = key + "/";
            }

            // when the key is "/" this should return false
            if(key.equals("/")) {
                return false;
            }

            if (isNotEmptyDirectory) {
                // list all object under dir to delete all of them
                store.deleteDir(key, true);
            } else {
                // directory is empty and delete the fakeFile if the dir is fake
                store.deleteObjectSkip404(status.getDirKey());
            }
        } else {
            store.deleteObjectSkip404(key);
        }

        return true;
    }

    /**
     * All permissions are checked before any object is deleted, so one denied path stops the whole
     * batch; checked exceptions become RuntimeException.
     */
    public boolean deleteObjects(ArrayList<String> paths) {
        ArrayList<String> keys = new ArrayList<>();

        for (String path : paths) {
            Path p = new Path(path);
            try {
                rangerCredentialsClient.checkPermission(p, AccessType.WRITE, currentUser);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String key = pathToKey(p);
            // Path drops a trailing slash, so "a/b/" maps to "a/b"; the slash is put back so the
            // marker key "a/b/" is deleted.
            key = path.endsWith("/") ? key + "/" : key;
            keys.add(key);
        }

        try {
            // On failure the error is logged and rethrown unchecked; the method otherwise always
            // returns true.
            store.parallelDeleteObjects(keys, true);
        } catch (ExecutionException | InterruptedException e) {
            LOG.error("Delete objects failed", e);
            throw new RuntimeException(e);
        }

        return true;
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        rangerCredentialsClient.checkPermission(f, AccessType.READ, currentUser);
        String objectKey = pathToKey(f);

        // handle globStatus
        int wildcardIndex = objectKey.indexOf('*');
        if (wildcardIndex != -1) {
            // find last '/' before wildcard character
            int slashIndex = objectKey.lastIndexOf('/', wildcardIndex);
            String prefix = slashIndex != -1 ? objectKey.substring(0, slashIndex) : objectKey.substring(0, wildcardIndex);

            // generate regex to match
            String wildcardSuffix = objectKey.substring(prefix.length()).replace("*", ".*");

            // The prefix is listed with the flat flag set, and each result's key is matched
            // against the regex.
            return new ListFileStatus(this, keyToPath(prefix), true)
                    .listStatus((path) -> pathToKey(path).matches(prefix + wildcardSuffix));
        } else {
            return new ListFileStatus(this, f, false).listStatus();
        }
    }

    /**
     * wrapper of listStatus, if flat is true, do not list the directory
     */
    public FileStatus[] listStatusWithFilter(Path f, boolean isFlat, PathFilter... filters)
            throws IOException {
        rangerCredentialsClient.checkPermission(f, AccessType.READ, currentUser);
        return new ListFileStatus(this, f, isFlat).listStatus(filters);
    }

    /**
     * @param f         : a path
     * @param recursive : if recursive list
     * @return an iterator over the located file statuses
     */
    @Override
    public RemoteIterator<LocatedFileStatus> listFiles(Path f, boolean recursive) throws IOException {
        rangerCredentialsClient.checkPermission(f, AccessType.READ, currentUser);
        // The file system itself is handed to the iterator, which builds its statuses through it.
        return ListLocatedFileStatus.genIterator(this, f, recursive, true);
    }

    /**
     * @param f      a path
     * @param filter a path filter
     * @return an iterator that traverses statuses of the files/directories
     * @throws IOException if any I/O error occurs
     */
    @Override
    protected RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f,
                                                                  PathFilter filter)
            throws IOException {
        rangerCredentialsClient.checkPermission(f, AccessType.READ, currentUser);
        return ListLocatedFileStatus.genIterator(this, f, false, false, filter);
    }

    @Override
    public void setWorkingDirectory(Path new_dir) {
        // Stored as given; later relative paths resolve against it in pathToKey.
        workingDir = new_dir;
    }

    @Override
    public Path getWorkingDirectory() {
        return workingDir;
    }


    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        f = toQ(f);

        try {
            // Passing false skips the prefix listing, so a prefix with objects but no marker
            // counts as missing and gets a marker created.
            FileStatus fileStatus = getFileStatus(f, false);
            if (fileStatus.isDirectory()) {
                return true;
            } else {
                throw new FileAlreadyExistsException("Path is a file: " + f);
            }
        } catch (FileNotFoundException e) {
            // Runs only when f is missing: it rejects a file ancestor and creates markers for the
            // missing ancestors.
            validatePath(f);
        }
        // The marker for f itself is created last, after its ancestors.
        createFakeDirectory(pathToKey(f));
        return true;
    }

    /**
     * check that no parent of the path is a file and create the missing parent directories
     *
     * @param f
     */
    public void validatePath(Path f) throws IOException {
        Path fPart = f.getParent();
        List<String> toCreateDir = new LinkedList<>();

        // traverse depth
        while (fPart != null && fPart.getParent() != null) {
            try {
                FileStatus fileStatus = getFileStatus(fPart, false);
                if (fileStatus.isFile()) {
                    throw new FileAlreadyExistsException(
                            String.format("Can't make directory for path '%s' since it is a file.", fPart));
                }
                if (fileStatus.isDirectory()) {
                    break;
                }
            } catch (FileNotFoundException fnfe) {
                toCreateDir.add(pathToKey(fPart));
            }
            fPart = fPart.getParent();
        }

        // Markers are created deepest first: for /a/b/c with nothing present, "a/b/" is created
        // and then "a/".
        for (String key : toCreateDir) {
            createFakeDirectory(key);
        }
    }

    /**
     * Return a file status object that represents the path.
     *
     * @param f the path we want information from
     * @return a FileStatus object
     * @throws java.io.FileNotFoundException if the path was removed by other client
     */
    @Override
    public Ks3FileStatus getFileStatus(Path f) throws IOException {
        // The only overload that checks permission; internal callers that pass checkSub directly
        // skip the READ check.
        rangerCredentialsClient.checkPermission(f, AccessType.READ, currentUser);
        return getFileStatus(f, ks3CheckSub);
    }

    /**
     * Return a file status object that represents the path.
     *
     * @return a FileStatus object
     * @throws java.io.FileNotFoundException if the path was removed by other client
     */
    public Ks3FileStatus getFileStatus(Path f, boolean checkSub) throws IOException {

        String key = pathToKey(f);
        // While this reports true, a status built from the unqualified path and key is returned
        // without any store request.
        if (RepairMetaStopHelper.checkRepairTerminate()) {
            return new Ks3FileStatus(f, key);
        }

        Path qualifiedPath = f.makeQualified(uri, workingDir);
        // root path
        if (key.isEmpty()) {
            return new Ks3FileStatus(qualifiedPath, key);
        }

        // An exact object match is a file, with length, modification time and ETag taken from its
        // metadata.
        ObjectMetadata meta = store.getMetadata(key);
        if (meta != null) {
            return new Ks3FileStatus(meta.getContentLength(),
                    dateToLong(meta.getLastModified()),
                    qualifiedPath, ks3BlockSize, meta.getETag());
        }

        // For example, a missing "out/report.csv" throws after one metadata lookup, without the
        // "/" probe or the listing.
        if (fileSuffixWhitelistArray != null) {
            for (String suffix : fileSuffixWhitelistArray) {
                if (key.endsWith(suffix)) {
                    LOG.debug("Whitelist matched {} [{}]", key, suffix);
                    throw new FileNotFoundException("No such file or directory: " + f);
                }
            }
        }

        // try to get the file or directory with postfix "/"
        key = key + "/";
        meta = store.getMetadata(key);
        if (meta != null) {
            // Only a zero-length object ending in "/" is a directory marker; a non-empty object
            // with such a key is rejected with an unchecked exception.
            if (objectRepresentsDirectory(key, meta.getContentLength())) {
                return new Ks3FileStatus(qualifiedPath, key);
            } else {
                throw new RuntimeException("filename with \"/\" suffix, please change it to a normal name");
            }
        }


        LOG.debug("getFileStatus not found: key[{}], qualifiedPath[{}], checkSub[{}]", key, qualifiedPath, checkSub);

        LOG.debug("print stacktrace", new RuntimeException("print stacktrace"));

        // The last resort lists at most one object under "key/". Finding one means a directory
        // without a marker, so a missing path costs up to two metadata lookups and one listing.
        if (checkSub && store.listAllObjects(key, 1).isNotEmpty()) {
            return new Ks3FileStatus(qualifiedPath, key, true);
        }

        throw new FileNotFoundException("No such file or directory: " + f);
    }

    public boolean objectRepresentsDirectory(final String name, final long size) {
        // "a/" with size 0 is a directory; "a/" with size 5, or "a" with size 0, is not.
        return name.endsWith("/") && size == 0L;
    }

    public static long dateToLong(final Date date) {
        // A missing date is reported as time 0.
        if (date == null) {
            return 0L;
        }

        return date.getTime();
    }

    /**
     * create an empty object marking a directory
     *
     * @param objectName
     */
    public void createFakeDirectory(final String objectName) {
        // The empty name is the bucket root, which needs no marker.
        if ("".equals(objectName)) {
            return;
        }

        String newObjectName = objectName;
        if (!newObjectName.endsWith("/")) {
            newObjectName = newObjectName + "/";
        }

        // For example, "a/b" becomes the empty object "a/b/".
        store.createEmptyObject(newObjectName);
    }

    public String pathToKey(Path path) {
        return pathToKey(path, workingDir);
    }

    /**
     * turn full path to object key
     * where ks3://test1/test2 -> test2
     */
    public static String pathToKey(Path path, Path workingDir) {
        // A relative path is first made absolute against the working directory.
        if (!path.isAbsolute()) {
            path = new Path(workingDir, path);
        }

        URI u = path.toUri();
        // ks3:// 形式
        if (u.getScheme() != null && u.getPath().isEmpty()) {
            return "";
        }
        // Drops the leading '/', so "/a/b" gives "a/b" and "/" gives "".
        return u.getPath().substring(1);
    }

    public Path keyToPath(String key) {
        // Returns an absolute path without scheme or bucket: "a/b" gives "/a/b" and "" gives "/".
        return new Path("/" + key);
    }

    /*
     * maps a path under the direct output committer's temporary directory to its final output path
	 */
    public Path getDirectOutputPath(Path qualifiedPath) {
        String pathName = qualifiedPath.toString();

        if (pathName.contains(CommitInfoFileCommitter.PENDING_DIR_NAME)) {
            String[] splitAtPendingDir = pathName.split(CommitInfoFileCommitter.PENDING_DIR_NAME);
            String[] splitAtTaskDir = pathName.split(CommitInfoFileCommitter.TASK_DIR_NAME);
            String[] taskPathSegments = splitAtTaskDir[1].split("/");
            String filename = StringUtils.join(Arrays.copyOfRange(taskPathSegments, 2, taskPathSegments.length), "/");
            qualifiedPath = new Path(splitAtPendingDir[0], filename);
        }

        return qualifiedPath;
    }

    /**
     * get qualified path in bucket
     * /test -> ks3://bucket/test
     */
    public Path toQ(Path f) {
        return f.makeQualified(uri, workingDir);
    }

	/**
     * use this method to check if the dir given is not an empty dir
     */
    public boolean isNotEmptyDir(Ks3FileStatus ks3FileStatus) throws IOException {
        // Calling this on a file is a programming error and throws an unchecked exception.
        if(ks3FileStatus.isFile()) {
            throw new RuntimeException("is file, not dir");
        }
        
        // A status already known to be non-empty skips the listing.
        if (ks3FileStatus.isCheckedIsNotEmpty()) {
            return true;
        }
        
        return checkNotEmptyDir(ks3FileStatus.getPath());
    }
    
     /**
     * use this method to check if the dir given is not an empty dir,
     * ignoring the directory marker object itself
     */
    public boolean checkNotEmptyDir(Path path) {
        String dirKey = pathToKey(path) + "/";

        ListDir listDir = new ListDir(store, dirKey, true, 2, 2);
        List<String> rs = listDir.listAll().getObjectKeys();

        // The directory's own marker does not count: ["a/", "a/x"] is non-empty, ["a/"] is empty,
        // and ["a/x"] is non-empty.
        if (rs.contains(dirKey)) {
            return rs.size() > 1;
        } else {
            return rs.size() > 0;
        }
    }

    @Override
    public Token<?> getDelegationToken(String renewer) throws IOException {
        // The stack trace is logged with one frame per line, to show who requested the token.
        LOG.debug("GetDelegationToken, renewer: {}, stack: {}",
            renewer,
            Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n'));

        // A token from the Ranger client takes priority; the standard FileSystem token is used
        // only when it returns null.
        Token<?> token = rangerCredentialsClient.getDelegationToken(renewer);
        if (token != null) {
            return token;
        } else {
            return super.getDelegationToken(renewer);
        }
    }

    @Override
    public void close() throws IOException {
        LOG.info("begin to close ks3 file system");
        // Once the base class has closed, the store and Ranger client are closed. The client field
        // is then cleared, and the pool stops accepting work without waiting for queued tasks;
        // later submissions reach the shutdown branch of the rejection handler.
        super.close();
        this.store.close();
        if (this.rangerCredentialsClient != null) {
            this.rangerCredentialsClient.close();
        }
        this.rangerCredentialsClient = null;
        this.boundedIOThreadPool.shutdown();

        LOG.debug("File system close [{}] stack {}",
                Thread.currentThread().getName(),
                Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n'));
    }

    public Ks3FileSystemStore getStore() {
        return store;
    }

    public ExecutorService getBoundedIOThreadPool() {
        // Returns the pool created in initialize; it stops accepting tasks once close has run.
        return boundedIOThreadPool;
    }
}
