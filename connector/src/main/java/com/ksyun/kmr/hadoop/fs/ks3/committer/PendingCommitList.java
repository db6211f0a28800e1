/*
 * Holds one task's pending commits and moves them through the store as Java serialization. toBytes
 * writes the whole list, and load reads it back from an object while resolving only the classes on
 * a fixed list. Failures in either direction come out as unchecked exceptions from Utils.
 */
package com.ksyun.kmr.hadoop.fs.ks3.committer;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import valvavel.com.google.common.util.concurrent.RateLimiter;

/**
 * The pending commits of one committed task, written as <task id>.pending_commit_list.
 */
public class PendingCommitList implements Serializable {
    // Only these classes are read back.
    private static final List<String> ACCEPTED = Arrays.asList(PendingCommitList.class.getName(),
            PendingCommit.class.getName(), PendingCommit.PartETag.class.getName(),
            LinkedList.class.getName());

    /**
     * A LinkedList, which must stay on the accepted list or load rejects it.
     */
    public List<PendingCommit> data = new LinkedList<>();

    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes it before bos is read below.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw Utils.rethrowRuntimeEx(e, "PendingCommitList io error");
        }
        return bos.toByteArray();
    }

    public static PendingCommitList load(Ks3FileSystemStore store, String key, RateLimiter rateLimiter) {
        try (InputStream in = store.getObject(key, rateLimiter);
             ObjectInputStream objectInputStream = new ObjectInputStream(in) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     // Called for each class descriptor in the stream. Any class outside the list,
                     // such as a type that a new field of PendingCommit brings in, makes load
                     // fail.
                     if (!ACCEPTED.contains(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "Unexpected class in pending commit list");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            return (PendingCommitList) objectInputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // IOException and ClassNotFoundException, including a rejected class, both leave load
            // as an unchecked exception.
            throw Utils.rethrowRuntimeEx(e, "PendingCommitList load fail");
        }
    }
}
