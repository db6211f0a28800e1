/*
 * Hadoop FileStatus for KS3 entries: directories carry their key and a flag telling whether
 * non-emptiness was already checked, and files carry length, modification time, block size and
 * eTag.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class Ks3FileStatus extends FileStatus {
    private String eTag;
    private String dirKey;

    private boolean checkedIsNotEmpty;

    public String geteTag() {
        return eTag;
    }

    public String getDirKey() {
        return dirKey;
    }

    public boolean isCheckedIsNotEmpty() {
        return checkedIsNotEmpty;
    }

    public Ks3FileStatus(Path path, String dirKey) {
        this(path, dirKey, false);
    }

    public Ks3FileStatus(Path path, String dirKey, boolean checkedIsNotEmpty) {
        // Directories get length 0, replication 1, block size 0 and modification time 0, and their
        // eTag stays null.
        super(0, true, 1, 0, 0, path);
        this.dirKey = dirKey;
        this.checkedIsNotEmpty = checkedIsNotEmpty;
    }

    public Ks3FileStatus(
            long length, long modification_time, Path path, long blockSize, String eTag) {
        super(length, false, 1, blockSize, modification_time, path);
        this.eTag = eTag;
    }
}
