/*
 * Describes one multipart upload that is waiting to be completed: its object key, upload id and
 * part ETags. The record is stored with Java serialization. build turns SDK part tags into
 * serializable copies, toBytes writes them, load reads them back under a class allow-list, and
 * getKs3PartETags rebuilds the SDK form for completing the upload.
 */
package com.ksyun.kmr.hadoop.fs.ks3.committer;

import com.ksyun.kmr.hadoop.fs.ks3.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class PendingCommit implements Serializable {
    /**
     * Must match the suffix PendingCommitFilter looks for when commitTask gathers records.
     */
    public static final String EXT = ".pending_commit";
    public String uploadId;
    public String key;
    public List<PartETag> eTags;

    /**
     * A local serializable copy of a part number and ETag, so the stored form holds only this
     * class and not the SDK type.
     */
    public static class PartETag implements Serializable {
        public int no;
        public String tag;
    }

    /**
     * Rebuilds SDK part tags in stored order; eTags must be non-null or the loop throws
     * NullPointerException.
     */
    public List<com.ksyun.ks3.dto.PartETag> getKs3PartETags() {
        List<com.ksyun.ks3.dto.PartETag> result = new LinkedList<>();
        for (PartETag eTag : eTags) {
            final com.ksyun.ks3.dto.PartETag ks3ETag = new com.ksyun.ks3.dto.PartETag();
            ks3ETag.setPartNumber(eTag.no);
            ks3ETag.seteTag(eTag.tag);
            result.add(ks3ETag);
        }
        return result;
    }

    /**
     * Copies each SDK tag's part number and ETag in list order; eTags is always a LinkedList,
     * which is one of the classes load accepts.
     */
    public static PendingCommit build(String key, String uploadId, List<com.ksyun.ks3.dto.PartETag> eTags) {
        PendingCommit commit = new PendingCommit();
        commit.key = key;
        commit.uploadId = uploadId;
        commit.eTags = new LinkedList<>();
        for (com.ksyun.ks3.dto.PartETag eTag : eTags) {
            PartETag newETag = new PartETag();
            newETag.no = eTag.getPartNumber();
            newETag.tag = eTag.geteTag();
            commit.eTags.add(newETag);
        }
        return commit;
    }

    public static PendingCommit load(FileSystem fs, Path path) {
        // Closing the stream on every path gives its read buffers back, a refused file's too.
        try (FSDataInputStream fsDataInputStream = fs.open(path)) {
            ObjectInputStream objectInputStream = new ObjectInputStream(fsDataInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    final String name = desc.getName();
                    // Only PendingCommit, PartETag and LinkedList may be resolved; any other class
                    // in the stream is refused with InvalidClassException before it is loaded.
                    if (!PendingCommit.class.getName().equals(name)
                            && !PartETag.class.getName().equals(name)
                            && !LinkedList.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in pending commit");
                    }
                    return super.resolveClass(desc);
                }
            };
            PendingCommit commit = (PendingCommit) objectInputStream.readObject();
            objectInputStream.close();
            return commit;
        } catch (Exception e) {
            // Any failure, including a refused class or a missing file, is handed to
            // Utils.rethrowRuntimeEx with a load message.
            Utils.rethrowRuntimeEx(e, "PendingCommit load fail");
            return null;
        }

    }

    /**
     * Writes this object with Java serialization, the same format load reads back.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw Utils.rethrowRuntimeEx(e, "PendingCommit io error");
        }
    }
}
