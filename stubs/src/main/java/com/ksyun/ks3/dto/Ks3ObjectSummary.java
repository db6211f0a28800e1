// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Ks3ObjectSummary {
    private String key;
    private long size;
    private Date lastModified;
    private String eTag;
}
