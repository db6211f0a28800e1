// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

import java.util.Date;

import lombok.Data;

@Data
public class ObjectMetadata {
    private long contentLength;
    private Date lastModified;
    private String eTag;
    private String storageClass;
}
