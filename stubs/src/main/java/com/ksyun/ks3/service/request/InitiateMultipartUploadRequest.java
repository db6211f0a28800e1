// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.service.common.StorageClass;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InitiateMultipartUploadRequest extends Ks3WebServiceRequest {
    private StorageClass storageClass;

    public InitiateMultipartUploadRequest(String bucket, String key) {
        super(bucket, key);
    }
}
