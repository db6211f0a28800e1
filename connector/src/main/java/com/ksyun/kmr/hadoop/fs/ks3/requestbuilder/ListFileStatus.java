/*
 * Builds Ks3FileStatus listings for a path. A directory is listed through a ListDir on its key
 * plus "/", and each object summary and common prefix becomes a status; a file yields only its own
 * status. Filters keep an entry only if all of them accept its path. withOnlyFiles drops directory
 * entries, and relativeSubPathName replaces child paths with paths relative to the listed one.
 */
package com.ksyun.kmr.hadoop.fs.ks3.requestbuilder;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileStatus;
import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystem;
import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.ListObjectsResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

// 本类是常用list功能的封装
public class ListFileStatus {
    public Ks3FileSystem ks3FS;
    public Path f;
    public boolean isFlat;
    /**
     * Used to skip the listed directory's own entry in the results.
     */
    public Path qualifiedPath;
    /**
     * Decides whether listStatus lists children or returns this status alone.
     */
    public Ks3FileStatus fileStatus;
    /**
     * Base URI for relativizing child paths.
     */
    public URI pathUri;
    protected ListDir listDir;
    public Ks3FileSystemStore store;
    public boolean relativeSubPathName; // 子的路径名是否要相对化
    // 是否只返回文件，忽略目录
    protected boolean onlyFiles = false;

    public ListFileStatus(Ks3FileSystem ks3FS, Path f, boolean isFlat, Ks3FileStatus fileStatus, boolean relativeSubPathName) {
        this.ks3FS = ks3FS;
        this.store = ks3FS.getStore();
        this.f = f;
        this.isFlat = isFlat;
        this.qualifiedPath = f.makeQualified(ks3FS.uri, ks3FS.workingDir);
        this.fileStatus = fileStatus;
        this.pathUri = qualifiedPath.toUri();
        this.relativeSubPathName = relativeSubPathName;
        // The ListDir is created once here and lists only once, so a second listStatus on the same
        // instance returns no children.
        genListDir();
    }

    public ListFileStatus(Ks3FileSystem ks3FS, Path f, boolean isFlat, Ks3FileStatus fileStatus) {
        this(ks3FS, f, isFlat, fileStatus, false);
    }

    public ListFileStatus(Ks3FileSystem ks3FS, Path f, boolean isFlat) throws IOException {
        // Looks up the path's status first, so a missing path fails here with an IOException.
        this(ks3FS, f, isFlat, ks3FS.getFileStatus(f), false);
    }

    public ListFileStatus(Ks3FileSystem ks3FS, Path f, boolean isFlat, boolean relativeSubPathName) throws IOException {
        this(ks3FS, f, isFlat, ks3FS.getFileStatus(f), relativeSubPathName);
    }


    public ListDir getListDir() {
        return listDir;
    }

    public ListFileStatus withOnlyFiles() {
        // Must be called before listing; it returns this for chaining.
        onlyFiles = true;
        return this;
    }

    public Stream<ListObjectsResult> genStream(AtomicReference<Exception> exceptionAtomicReference) {
        return listDir.genStream(exceptionAtomicReference);
    }

    public static String getDirKey(Ks3FileSystem fs, Path f) {
        String key = fs.pathToKey(f);
        // A key "a/b" becomes "a/b/" so only children match; an empty key stays empty rather than
        // becoming "/".
        if (!key.isEmpty()) {
            key += "/";
        }
        return key;
    }


    public void genListDir() {
        String key = getDirKey(ks3FS, f);
        listDir = new ListDir(store, key, isFlat);
    }

    public Ks3FileStatus[] listStatus(PathFilter... filters) {
        List<Ks3FileStatus> statuses = new LinkedList<>();

        // A file path returns itself, still subject to the filters.
        if (fileStatus.isDirectory()) {
            ListObjectsResult listResult = listDir.listAll();
            statuses.addAll(wrapToFileStatus(listResult, filters));
        } else {
            statuses.addAll(filterResult(Collections.singletonList(fileStatus), filters));
        }

        return statuses.toArray(new Ks3FileStatus[0]);
    }

    public List<Ks3FileStatus> wrapToFileStatus(ListObjectsResult listResult) {
        List<Ks3FileStatus> statuses = new LinkedList<>();
        for (Ks3ObjectSummary summary : listResult.objectSummaries) {
            String itemKey = summary.getKey();
            Path keyPath = ks3FS.toQ(ks3FS.keyToPath(itemKey));
            // Computed before the self check, though only used when relativeSubPathName is set.
            String relativePath = pathUri.relativize(keyPath.toUri()).getPath();
            // 跳过自身
            if (keyPath.equals(qualifiedPath)) {
                continue;
            }

            if (relativeSubPathName) {
                keyPath = new Path(relativePath);
            }

            // Whether a key is a directory is decided by ks3FS.objectRepresentsDirectory from the
            // key and size; such entries get a directory status.
            if (ks3FS.objectRepresentsDirectory(itemKey, summary.getSize())) {
                // 如果目录，如果仅仅获取文件，忽略
                if (!onlyFiles) {
                    statuses.add(new Ks3FileStatus(keyPath, itemKey));
                }
            } else {
                // File entries carry size, last-modified time, the filesystem block size and the
                // ETag.
                statuses.add(new Ks3FileStatus(summary.getSize(),
                        Ks3FileSystem.dateToLong(summary.getLastModified()),
                        keyPath,
                        ks3FS.ks3BlockSize,
                        summary.getETag()));
            }
        }

        // Common prefixes come only from directory-mode listings and are always directories, so
        // onlyFiles drops them all.
        if (!onlyFiles) {
            for (String prefix : listResult.commonPrefixes) {
                Path keyPath = ks3FS.keyToPath(prefix).makeQualified(ks3FS.uri, ks3FS.workingDir);
                String relativePath = pathUri.relativize(keyPath.toUri()).getPath();
                if (keyPath.equals(qualifiedPath)) {
                    continue;
                }
                if (relativeSubPathName) {
                    keyPath = new Path(relativePath);
                }
                statuses.add(new Ks3FileStatus(keyPath, prefix));
            }
        }
        return statuses;
    }

    public List<Ks3FileStatus> wrapToFileStatus(ListObjectsResult listResult, PathFilter... filters) {
        return filterResult(wrapToFileStatus(listResult), filters);
    }

    // 对结果进行过滤，所有过滤器都接受才保留
    public static List<Ks3FileStatus> filterResult(List<Ks3FileStatus> statuses, PathFilter... filters) {
        // With no filters the same list object is returned; otherwise a new list holds the entries
        // that every filter accepts, in their original order.
        if (filters.length > 0) {
            LinkedList<Ks3FileStatus> results = new LinkedList<>();
            for (int i = 0; i < statuses.size(); i++) {
                Ks3FileStatus item = statuses.get(i);
                Path itemPath = item.getPath();
                boolean accepted = true;
                for (PathFilter filter : filters) {
                    if (!filter.accept(itemPath)) {
                        accepted = false;
                        break;
                    }
                }
                if (accepted) {
                    results.add(item);
                }
            }
            return results;
        } else {
            return statuses;
        }
    }
}
