/*
 * Exposes the MultiActionEngine that callers feed data into, the first stage of a pipeline.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

public interface ActionSource {
    MultiActionEngine source();
}
