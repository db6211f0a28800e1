/*
 * Settles a fixed access key, secret and optional token once, in the constructor, from
 * configuration, the URL's user info or environment variables. getCredentials wraps those same
 * values in a new Authorization on every call, and refresh does nothing because nothing ever
 * changes.
 */
package com.ksyun.kmr.hadoop.fs.ks3.auth;

import com.ksyun.ks3.dto.Authorization;
import com.ksyun.ks3.exception.Ks3ClientException;

import java.net.URI;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class Ks3AuthorizationProvider implements AuthorizationProvider{

    private String accessKey;
    private String accessKeySecret;
    private String accessToken;

    public Ks3AuthorizationProvider(URI uri, Configuration conf) {
        if (conf.get("fs.ks3.AccessToken") != null) {
            this.accessKey = conf.get("fs.ks3.AccessKey");
            this.accessKeySecret = conf.get("fs.ks3.AccessSecret");
            this.accessToken = conf.get("fs.ks3.AccessToken");
            return;
        }

        if (uri.getHost() == null) {
            throw new IllegalArgumentException(
                    "Invalid hostname in URI " + uri);
        }


        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // Splits at the first colon, so "AK1:S:K" gives key AK1 and secret "S:K".
            int index = userInfo.indexOf(':');
            if(index != -1) {
                this.accessKey = userInfo.substring(0, index);
                this.accessKeySecret = userInfo.substring(index + 1);
            } else {
                this.accessKey = userInfo;
            }
        }

        if (accessKey == null) {
            accessKey = conf.get("fs.ks3.AccessKey");
        }
        if (accessKeySecret == null) {
            accessKeySecret = conf.get("fs.ks3.AccessSecret");
        }
        Map<String, String> envMap = System.getenv();
        // 从环境变量获取AK，SK
        if (accessKey == null) {
            accessKey = envMap.get("fs_ks3_AccessKey");
        }
        if (accessKeySecret == null) {
            accessKeySecret = envMap.get("fs_ks3_AccessSecret");
        }

        // Both values must be present once all sources are tried.
        if (accessKey == null || accessKeySecret == null) {
            throw new Ks3ClientException("KMR: Access Key and Access Secret must be specified as the "
                    + "username or password (respectively) of a ks3 URL, or "
                    + "by setting the fs.ks3.AccessKey or "
                    + "fs.ks3.AccessSecret properties (respectively).");
        }
    }

    /**
     * The token form is used only when a token was configured.
     */
    @Override
    public Authorization getCredentials() {
        if (accessToken == null) {
            return new Authorization(accessKey, accessKeySecret);
        }
        return new Authorization(accessKey, accessKeySecret, accessToken);
    }

    @Override
    public void refresh() {

    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
