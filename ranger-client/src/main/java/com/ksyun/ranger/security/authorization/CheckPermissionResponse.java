/*
 * Wraps one boolean verdict, fixed by the constructor and read back through isAllowed.
 */
package com.ksyun.ranger.security.authorization;

/**
 * The answer to a CheckPermissionRequest.
 */
public class CheckPermissionResponse {
    private boolean allowed;

    public CheckPermissionResponse(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isAllowed() {
        return allowed;
    }
}
