// Stand-in for the KS3 client (stubs/): only what the connector calls.
package com.ksyun.ks3.service.common;

public enum StorageClass {
    Standard, StandardInfrequentAccess
}
