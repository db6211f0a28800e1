// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.exception;

/**
 * A failure answered by the service, with its HTTP status.
 */
public class Ks3ServiceException extends RuntimeException {
    private final int statusCode;

    public Ks3ServiceException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
