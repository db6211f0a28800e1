/*
 * Commits multipart uploads listed in pending-commit files, using two chained engines that share
 * one exception reference. Callers send commit-file Paths to the source engine
 * (unserializeEngine), whose workers load a PendingCommitList and forward each PendingCommit to
 * engineForCommit. That engine completes the multipart upload, or creates an empty object when
 * there are no parts. The engines are created only in startEnginesWithoutCheckStarted, so source()
 * returns null before that call.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel.conveyor;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.Utils;
import com.ksyun.kmr.hadoop.fs.ks3.bean.Event;
import com.ksyun.kmr.hadoop.fs.ks3.committer.PendingCommit;
import com.ksyun.kmr.hadoop.fs.ks3.committer.PendingCommitList;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.ActionSource;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.Conveyor;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.EngineShutter;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.MultiActionEngine;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvavel.com.google.common.util.concurrent.RateLimiter;

// 完成反序列化多段提交
public class CommitAction extends Conveyor implements ActionSource {
    private static final Logger LOG = LoggerFactory.getLogger(CommitAction.class);
    Ks3FileSystemStore store;
    MultiActionEngine engineForCommit;
    MultiActionEngine unserializeEngine;
    /**
     * Optional; it gets each loaded file's key once its commits have been queued, not once they
     * are committed, and also after forwarding stopped early.
     */
    public Sink sink;

    public CommitAction(Ks3FileSystemStore store) {
        this(store, new AtomicReference<>());
    }

    public CommitAction(Ks3FileSystemStore store, AtomicReference<Exception> exceptionAtomicReference) {
        super(exceptionAtomicReference);
        this.store = store;
    }

    @Override
    public void startEnginesWithoutCheckStarted() {
        // Both engines share exceptionAtomicReference, so a failure in either makes sendData
        // return false in both.
        engineForCommit = new MultiActionEngine(
                "parallel commit",
                store.parallel_commit_pool_size,
                store.parallel_commit_thread_size,
                store.parallel_commit_speed_limit,
                exceptionAtomicReference,
                (recvData, e) -> {
                    RateLimiter rateLimiter = e.getRateLimiter();
                    // 提交每个对象
                    PendingCommit commit = recvData.getValue("data");
                    // No part ETags means nothing was uploaded in parts, so an empty object is
                    // created at the key instead.
                    if (commit.getKs3PartETags().size() == 0) {
                        Utils.recordCostTime(LOG, "createEmpty", () -> {
                            store.createEmptyObject(commit.key, rateLimiter);
                        });
                    } else {
                        Utils.recordCostTime(LOG, "multicommit", () -> {
                            store.completeMultipartUpload(commit.key, commit.uploadId, commit.getKs3PartETags(), rateLimiter);
                        });
                    }

                });
        unserializeEngine = new MultiActionEngine(
                "parallel unserialize",
                store.parallel_unser_pool_size,
                store.parallel_unser_thread_size,
                store.parallel_unser_speed_limit,
                exceptionAtomicReference,
                (recvData, e) -> {
                    RateLimiter rateLimiter = e.getRateLimiter();
                    Path commitPath = recvData.getValue("data");
                    String key = store.pathToKey(commitPath);
                    // Loading is throttled by the unserialize engine's limiter, separate from the
                    // commit limiter.
                    PendingCommitList commitList = PendingCommitList.load(store, key, rateLimiter);
                    for (PendingCommit commit : commitList.data) {
                        // 反序列化成功后，开始提交多段
                        if (!engineForCommit.sendData(Collections.singletonMap("data", commit))) {
                            break;
                        }
                    }
                    if (sink != null) {
                        sink.callback(key);
                    }
                });
    }

    /**
     * Stopping unserializeEngine first waits for all loads, so every forward into engineForCommit
     * happens before that engine checks its counts.
     */
    @Override
    public void shutdown() {
        // source先shutdown
        EngineShutter.shutdownAll(unserializeEngine, engineForCommit);
    }

    // 只返回source
    @Override
    public MultiActionEngine source() {
        // Commits can enter engineForCommit only through this stage.
        return unserializeEngine;
    }

    public interface Sink {
        void callback(String key);
    }
}
