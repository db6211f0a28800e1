/*
 * Loads a pluggable Ranger object-storage client named in the Hadoop configuration and forwards
 * permission checks, delegation-token requests and temporary STS credential requests to it.
 * initialize must run first; it reads the settings and builds the client once. Permission checks
 * are active only when the enabling flag is set, and turn a path into an absolute key before
 * asking the client. The token and credential methods return null when no client exists, as is
 * also the case after close.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.ranger.client.GaeaRangerObjectStorageClient;
import com.ksyun.ranger.security.authorization.AccessType;
import com.ksyun.ranger.security.authorization.CheckPermissionRequest;
import com.ksyun.ranger.security.authorization.CheckPermissionResponse;
import com.ksyun.ranger.security.authorization.ServiceType;
import com.ksyun.ranger.security.sts.GetSTSResponse;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangerCredentialsClient {
    private static final Logger LOG = LoggerFactory.getLogger(RangerCredentialsClient.class);

    private Configuration conf;
    private String bucket;
    private GaeaRangerObjectStorageClient gaeaRangerObjectStorageClient;
    private boolean enableRangerPluginPermissionCheck;

    /**
     * A class-loading failure while reading the configured class is rethrown unchecked; other init
     * failures come back as IOException.
     */
    public void initialize(Configuration conf, String bucket) throws IOException {
        this.conf = conf;
        this.bucket = bucket;
        try {
            initRangerClientImpl(conf);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void initRangerClientImpl(Configuration conf) throws IOException, ClassNotFoundException {
        // Null when the key is unset; newInstance then throws, which the catch below turns into an
        // IOException.
        Class<?> rangerClientImplClass = conf.getClass("fs.gaea.ranger.plugin.client.impl", null);
        String fsKs3ImplClass = conf.get("fs.ks3.impl");
        // Defaults to false, which makes every permission check pass without calling the client.
        enableRangerPluginPermissionCheck = conf.getBoolean("fs.ks3.enable.ranger.check.permission", false);
        LOG.info("Got rangerClientImplClass [{}], fsKs3ImplClass[{}]", rangerClientImplClass, fsKs3ImplClass);

        LOG.info("Init RangerClientImpl... {}", rangerClientImplClass);
        if (gaeaRangerObjectStorageClient == null) {
            // Locking on the class serializes client creation across all instances, and the field
            // is set only after init succeeds.
            synchronized (RangerCredentialsClient.class) {
                if (gaeaRangerObjectStorageClient == null) {
                    try {
                        GaeaRangerObjectStorageClient tmpClient = (GaeaRangerObjectStorageClient) rangerClientImplClass.newInstance();
                        tmpClient.init(conf);
                        gaeaRangerObjectStorageClient = tmpClient;
                        LOG.info("Init RangerClientImpl SUCCESS");
                    } catch (Exception e) {
                        LOG.error(String.format("Init %s FAILED", "fs.gaea.ranger.plugin.client.impl"), e);
                        throw new IOException(String.format("Init %s failed", "fs.gaea.ranger.plugin.client.impl"), e);
                    }
                }
            }
        }
    }
    public void checkPermission(Path path, AccessType operation, UserGroupInformation user) throws IOException {
        // Logged before the enable check, so user must be non-null even when checks are off.
        LOG.debug("EnabledRangerPluginPermissionCheck? [{}], Checking permission for [key: {}], [user: {}], [operation: {}]", enableRangerPluginPermissionCheck, path, user.getShortUserName(), operation.name());

        if (!enableRangerPluginPermissionCheck) {
            return;
        }
        Path absolutePath = makeAbsolute(path);
        CheckPermissionRequest request = new CheckPermissionRequest(
                ServiceType.KS3,
                operation,
                "",
                "",
                "/",
                absolutePath.toString()
        );
        boolean allowed = false;
        CheckPermissionResponse permission = gaeaRangerObjectStorageClient.checkPermission(request);
        // A null response counts as a denial.
        if (permission != null) {
            allowed =permission.isAllowed();
        }
        if (!allowed) {
            throw new IOException(String.format("Permission denied, [key: %s], [user: %s], [operation: %s]", path, user.getShortUserName(), operation.name()));
        }
    }


    /**
     * Returns null when no client was created or after close.
     */
    public Token<?> getDelegationToken(String renewer) throws IOException {
        LOG.debug("GetDelegationToken, renewer: {}, stack: {}", renewer, Arrays.toString(Thread.currentThread().getStackTrace()).replace(',', '\n'));
        if (gaeaRangerObjectStorageClient != null) {
            return gaeaRangerObjectStorageClient.getDelegationToken(renewer);
        }
        return null;
    }



    // Helper methods
    private Path makeAbsolute(Path path) {
        String part = path.toUri().getSchemeSpecificPart();
        LOG.debug("Trying to make path[{}] Absolute [{}]", path, part);
        if (part.startsWith("//")) {
            part = part.substring(1);
            return new Path(part);
        }
        return new Path(part);
    }

    public GetSTSResponse getSTS(String bucketRegion, String bucketNameWithoutAppid) throws IOException {
        if (gaeaRangerObjectStorageClient != null) {
            return gaeaRangerObjectStorageClient.getSTS(bucketRegion, bucketNameWithoutAppid);
        }
        return null;
    }

    public GetSTSResponse getStsWithAccountId(String bucketRegion, String bucketNameWithoutAppid, String accountId) throws IOException {
        if (gaeaRangerObjectStorageClient != null) {
            return gaeaRangerObjectStorageClient.getStsWithAccountId(bucketRegion, bucketNameWithoutAppid, accountId);
        }
        return null;
    }

    /**
     * Clearing the field makes repeated close calls do nothing.
     */
    public void close() {
        if (gaeaRangerObjectStorageClient != null) {
            gaeaRangerObjectStorageClient.close();
            gaeaRangerObjectStorageClient = null;
        }
    }


}
