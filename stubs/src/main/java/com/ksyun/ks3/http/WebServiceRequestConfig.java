// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.http;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Per-request settings: headers added to the request.
 */
@Data
public class WebServiceRequestConfig {
    /**
     * Ks3Client here never reads these headers, so they reach no request, unlike the real client,
     * which sends them as extra HTTP headers.
     */
    private Map<String, String> extendHeaders = new HashMap<>();
}
