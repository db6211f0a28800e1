package com.ksyun.ranger.security.authorization;

/**
 * 服务类型
 */
public enum  ServiceType {
    /**
     * KS3
     */
    KS3,
    /**
     * HDFS兼容
     */
    KS3HDFS
}
