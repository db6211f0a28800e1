/*
 * Turns a ListFileStatus listing into a Hadoop RemoteIterator of located statuses. A directory is
 * pulled lazily batch by batch, with each batch filtered and converted, while a plain file yields
 * only itself if it passes the filters. Each call to next attaches block locations to files only.
 */
package com.ksyun.kmr.hadoop.fs.ks3.requestbuilder;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileStatus;
import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystem;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;

// 按页遍历的located list，recursive时平铺列举
public class ListLocatedFileStatus {

    public static RemoteIterator<LocatedFileStatus> genIterator(Ks3FileSystem fs, Path f, boolean recursive,
                                                               boolean onlyFiles, PathFilter... filters)
            throws IOException {
        ListFileStatus listFileStatus = new ListFileStatus(fs, f, recursive);
        if (onlyFiles) {
            listFileStatus.withOnlyFiles();
        }
        // A file gives itself; a directory is listed one page per pull.
        Iterator<Ks3FileStatus> statuses = listFileStatus.fileStatus.isDirectory()
                ? listFileStatus.genStream(new AtomicReference<>())
                        .flatMap(batch -> listFileStatus.wrapToFileStatus(batch, filters).stream())
                        .iterator()
                : ListFileStatus.filterResult(Collections.singletonList(listFileStatus.fileStatus), filters)
                        .iterator();

        return new RemoteIterator<LocatedFileStatus>() {
            @Override
            public boolean hasNext() {
                return statuses.hasNext();
            }

            @Override
            public LocatedFileStatus next() throws IOException {
                // Past the end this throws NoSuchElementException from the iterator, not an
                // IOException.
                Ks3FileStatus status = statuses.next();
                return new LocatedFileStatus(status,
                        status.isFile() ? fs.getFileBlockLocations(status, 0, status.getLen()) : null);
            }
        };
    }
}
