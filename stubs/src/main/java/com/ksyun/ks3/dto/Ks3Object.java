// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

import com.ksyun.ks3.AutoAbortInputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Ks3Object {
    private String key;
    private AutoAbortInputStream objectContent;
}
