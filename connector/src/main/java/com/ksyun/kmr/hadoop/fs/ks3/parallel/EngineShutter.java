/*
 * Lets engines be stopped one by one or together. shutdownAll stops every engine and reports
 * failures only after all of them have run.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

public interface EngineShutter {
    void shutdown();

    /**
     * Shuts each down in the order given, passing over nulls, even when an earlier one throws;
     * then throws the first failure.
     */
    static void shutdownAll(EngineShutter... shutters) {
        RuntimeException first = null;
        for (EngineShutter shutter : shutters) {
            if (shutter == null) {
                continue;
            }
            try {
                shutter.shutdown();
            } catch (RuntimeException e) {
                if (first == null) {
                    first = e;
                } else {
                    // Later failures are attached to the first one as suppressed exceptions.
                    first.addSuppressed(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
