/*
 * Deletes keys in parallel. startEngines builds one engine whose workers delete each sent key,
 * skipping keys that are already gone, using the store's delete buffer, thread and speed settings.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel.conveyor;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.Conveyor;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.EngineShutter;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.MultiActionEngine;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

// 删除已提交的key
public class DestroyAction extends Conveyor {
    Ks3FileSystemStore store;
    MultiActionEngine destroyEngine;

    public DestroyAction(Ks3FileSystemStore store, AtomicReference<Exception> exceptionAtomicReference) {
        super(exceptionAtomicReference);
        this.store = store;
    }

    @Override
    public void startEnginesWithoutCheckStarted() {
        // destroyEngine stays null until this runs, so sendData needs startEngines to be called
        // first.
        destroyEngine = new MultiActionEngine(
                "parallel destroy",
                store.parallelDeleteBufferSize,
                store.parallelDeleteThreadSize,
                store.parallel_delete_speed_limit,
                exceptionAtomicReference,
                (recvData, e) -> store.deleteObjectSkip404(recvData.getValue("data"), e.getRateLimiter()));
    }

    /**
     * Returns false once any engine sharing the exception has failed.
     */
    public boolean sendData(String key) {
        // The key travels under "data", the name the worker reads back.
        return destroyEngine.sendData(Collections.singletonMap("data", key));
    }

    @Override
    public void shutdown() {
        // shutdownAll passes over null, so shutting down before start does nothing.
        EngineShutter.shutdownAll(destroyEngine);
    }
}
