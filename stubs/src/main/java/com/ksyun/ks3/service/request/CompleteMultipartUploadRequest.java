// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.dto.PartETag;

import java.util.List;

import lombok.Getter;

@Getter
public class CompleteMultipartUploadRequest extends Ks3WebServiceRequest {
    private String uploadId;
    private List<PartETag> partETags;

    public CompleteMultipartUploadRequest(String bucket, String key, String uploadId,
                                          List<PartETag> partETags) {
        super(bucket, key);
        this.uploadId = uploadId;
        this.partETags = partETags;
    }
}
