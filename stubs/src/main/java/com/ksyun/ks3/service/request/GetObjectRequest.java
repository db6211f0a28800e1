// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import lombok.Getter;

/**
 * Without a range the whole object is read; with one, the bytes from start to end inclusive.
 */
@Getter
public class GetObjectRequest extends Ks3WebServiceRequest {
    private long rangeStart;
    private long rangeEnd = -1;

    public GetObjectRequest(String bucket, String key) {
        super(bucket, key);
    }

    public void setRange(long start, long end) {
        this.rangeStart = start;
        this.rangeEnd = end;
    }
}
