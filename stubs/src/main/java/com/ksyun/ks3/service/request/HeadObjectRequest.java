// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.request;

public class HeadObjectRequest extends Ks3WebServiceRequest {
    public HeadObjectRequest(String bucket, String key) {
        super(bucket, key);
    }
}
