/*
 * Base for a group of engines that share one exception reference. Subclasses build their engines
 * in startEnginesWithoutCheckStarted, and startEngines makes that happen only once.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Engines that work as one: they share one exception, so a failure in any stops sending to all.
 */
public abstract class Conveyor implements EngineShutter {
    protected AtomicReference<Exception> exceptionAtomicReference;
    /**
     * Read and set only inside the synchronized startEngines.
     */
    private boolean started = false;

    public Conveyor(AtomicReference<Exception> exceptionAtomicReference) {
        this.exceptionAtomicReference = exceptionAtomicReference;
    }

    public AtomicReference<Exception> getExceptionAtomicReference() {
        return exceptionAtomicReference;
    }

    /**
     * Starts the engines once; later calls do nothing.
     */
    public synchronized void startEngines() {
        if (!started) {
            started = true;
            startEnginesWithoutCheckStarted();
        }
    }

    /**
     * Runs under the conveyor's monitor when it is reached through startEngines.
     */
    public abstract void startEnginesWithoutCheckStarted();
}
