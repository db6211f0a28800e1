// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.http.WebServiceRequestConfig;

import lombok.Data;

/**
 * Every request names a bucket and a key and carries its own settings, never null.
 */
@Data
public abstract class Ks3WebServiceRequest {
    private String bucket;
    private String key;
    private WebServiceRequestConfig requestConfig = new WebServiceRequestConfig();

    protected Ks3WebServiceRequest(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }
}
