/*
 * Checked exception carrying only a message, for KS3 memory shortage.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

public class Ks3OutOfMemoryException extends Exception {
    public Ks3OutOfMemoryException(String msg){
        super(msg);
    }
}
