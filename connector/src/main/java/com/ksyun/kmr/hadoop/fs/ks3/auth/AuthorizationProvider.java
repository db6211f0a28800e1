/*
 * Source of KS3 credentials for each request, with a hook to refresh them.
 */
package com.ksyun.kmr.hadoop.fs.ks3.auth;

import com.ksyun.ks3.dto.Authorization;

public interface AuthorizationProvider {

    /**
     * Returns KS3 credentials for current request
     */
    public Authorization getCredentials();

    /**
     * Refresh for credentials
     */
    public void refresh();

}
