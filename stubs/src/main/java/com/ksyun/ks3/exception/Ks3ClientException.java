// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.exception;

/**
 * A failure on the client side, such as a local IO error.
 */
public class Ks3ClientException extends RuntimeException {
    public Ks3ClientException(String message) {
        super(message);
    }

    public Ks3ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
