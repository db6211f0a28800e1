// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.service.common.StorageClass;

import lombok.Getter;
import lombok.Setter;

/**
 * Bucket and key are the destination's.
 */
@Getter
public class CopyObjectRequest extends Ks3WebServiceRequest {
    private String sourceBucket;
    private String sourceKey;
    @Setter
    private StorageClass storageClass;

    public CopyObjectRequest(String destinationBucket, String destinationKey, String sourceBucket,
                             String sourceKey) {
        super(destinationBucket, destinationKey);
        this.sourceBucket = sourceBucket;
        this.sourceKey = sourceKey;
    }
}
