// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import java.io.InputStream;

import lombok.Getter;

@Getter
public class UploadPartRequest extends Ks3WebServiceRequest {
    private String uploadId;
    private int partNumber;
    private InputStream content;
    private long partSize;

    public UploadPartRequest(String bucket, String key, String uploadId, int partNumber,
                             InputStream content, long partSize) {
        super(bucket, key);
        this.uploadId = uploadId;
        this.partNumber = partNumber;
        this.content = content;
        this.partSize = partSize;
    }
}
