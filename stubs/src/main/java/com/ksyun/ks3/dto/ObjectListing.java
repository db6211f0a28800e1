// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ObjectListing {
    private List<Ks3ObjectSummary> objectSummaries;
    private List<String> commonPrefixes;
    private boolean truncated;
    private String nextMarker;
}
