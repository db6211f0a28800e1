// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.dto.ObjectMetadata;

import java.io.File;
import java.io.InputStream;

import lombok.Getter;

/**
 * The content is either a file or a stream.
 */
@Getter
public class PutObjectRequest extends Ks3WebServiceRequest {
    private File file;
    private InputStream content;
    private ObjectMetadata objectMeta;

    public PutObjectRequest(String bucket, String key, File file) {
        super(bucket, key);
        this.file = file;
    }

    public PutObjectRequest(String bucket, String key, InputStream content, ObjectMetadata objectMeta) {
        super(bucket, key);
        this.content = content;
        this.objectMeta = objectMeta;
    }
}
