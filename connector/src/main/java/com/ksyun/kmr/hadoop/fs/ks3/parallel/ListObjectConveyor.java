/*
 * Callback contract taking one ListObjectsResult, such as one page of a directory listing.
 */
package com.ksyun.kmr.hadoop.fs.ks3.parallel;

import com.ksyun.kmr.hadoop.fs.ks3.ListObjectsResult;

public interface ListObjectConveyor {
    void run(ListObjectsResult result);
}
