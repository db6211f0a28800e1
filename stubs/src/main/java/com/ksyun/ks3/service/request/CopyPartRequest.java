// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Copies the bytes beginRange to endRange (inclusive) of the source as one part of an upload.
 * Bucket and key are the destination's.
 */
@Getter
@Setter
public class CopyPartRequest extends Ks3WebServiceRequest {
    private String sourceBucket;
    private String sourceKey;
    private int partNumber;
    private String uploadId;
    private long beginRange;
    private long endRange;

    public CopyPartRequest(String sourceBucket, String sourceKey, String destinationBucket,
                           String destinationKey, int partNumber, String uploadId) {
        super(destinationBucket, destinationKey);
        this.sourceBucket = sourceBucket;
        this.sourceKey = sourceKey;
        this.partNumber = partNumber;
        this.uploadId = uploadId;
    }
}
