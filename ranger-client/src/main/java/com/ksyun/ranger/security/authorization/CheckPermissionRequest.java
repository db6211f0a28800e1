/*
 * Holds one authorization question as values fixed at construction: which service, which access
 * type, the key pair, a delimiter and the path the question is about. There is no setter, so a
 * request never changes after it is built.
 */
package com.ksyun.ranger.security.authorization;

/**
 * One permission question: may the caller perform accessType on path of the given service.
 */
public class CheckPermissionRequest {
    private ServiceType serviceType;
    private AccessType accessType;
    private String accessKey;
    private String secretKey;
    private String delimiter;
    private String path;

    /**
     * Every argument is stored as given, with no null check.
     */
    public CheckPermissionRequest(ServiceType serviceType, AccessType accessType, String accessKey,
                                  String secretKey, String delimiter, String path) {
        this.serviceType = serviceType;
        this.accessType = accessType;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.delimiter = delimiter;
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
