// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

import lombok.Data;

@Data
public class Authorization {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    public Authorization(String accessKeyId, String accessKeySecret) {
        this(accessKeyId, accessKeySecret, null);
    }

    public Authorization(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
