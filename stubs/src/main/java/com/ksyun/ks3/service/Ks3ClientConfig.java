// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service;

import com.ksyun.ks3.http.HttpClientConfig;

import lombok.Data;

/**
 * Client settings. The stand-in reads only the endpoint: the local folder that holds the buckets.
 */
@Data
public class Ks3ClientConfig {
    public enum PROTOCOL {
        http, https
    }

    private String endpoint;
    private PROTOCOL protocol;
    private String signerClass;
    private boolean pathStyleAccess;
    private HttpClientConfig httpClientConfig;
}
