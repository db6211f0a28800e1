// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetObjectResult {
    private Ks3Object object;
    private String requestId;
}
