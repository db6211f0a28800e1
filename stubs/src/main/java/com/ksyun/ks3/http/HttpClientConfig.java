// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.http;

import lombok.Data;

/**
 * Connection settings; kept, not used, since the stand-in makes no connections.
 */
@Data
public class HttpClientConfig {
    private int connectionTimeOut;
    private int socketTimeOut;
    private int socketSendBufferSizeHint;
    private int socketReceiveBufferSizeHint;
    private int maxRetry;
    private int connectionTTL;
    private int maxConnections;
    private String proxyHost;
    private int proxyPort;
    private String proxyDomain;
    private String proxyUserName;
    private String proxyPassWord;
    private String proxyWorkStation;
    private boolean preemptiveBasicProxyAuth;
}
