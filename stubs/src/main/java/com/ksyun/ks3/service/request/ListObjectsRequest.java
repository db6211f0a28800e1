// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Lists keys under prefix after marker, at most maxKeys entries; keys holding the delimiter after
 * the prefix fold into common prefixes.
 */
@Getter
@Setter
public class ListObjectsRequest extends Ks3WebServiceRequest {
    private String prefix = "";
    private String marker;
    private String delimiter;
    private int maxKeys = 1000;

    public ListObjectsRequest(String bucket) {
        super(bucket, null);
    }
}
