/*
 * Bundles filesystem statistics with request-attempt and client-renewal settings as public fields.
 */
package com.ksyun.kmr.hadoop;

import org.apache.hadoop.fs.FileSystem;

public class FileSystemStoreContext {
    public FileSystem.Statistics statistics;
    public int ks3RequestAttemptsMaximum;
    public boolean ks3RenewClientWhileException;
}
