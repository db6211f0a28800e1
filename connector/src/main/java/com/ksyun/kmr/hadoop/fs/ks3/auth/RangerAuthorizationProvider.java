/*
 * Supplies temporary STS credentials obtained through a RangerCredentialsClient for one bucket and
 * region, caching them until their expiry. The constructor reads appid, region and account id from
 * configuration and derives the bucket name from the URI host. Credential reads go through an
 * inner fetcher that refreshes under a lock only when nothing is cached or the cached expiry has
 * passed. A failed fetch returns null and leaves the cache unchanged, so the next call tries
 * again.
 */
package com.ksyun.kmr.hadoop.fs.ks3.auth;

import com.ksyun.kmr.hadoop.fs.ks3.RangerCredentialsClient;
import com.ksyun.ks3.dto.Authorization;
import com.ksyun.ranger.security.sts.GetSTSResponse;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RangerAuthorizationProvider implements AuthorizationProvider {

    private static final Logger log = LoggerFactory.getLogger(RangerAuthorizationProvider.class);

    private RangerCredentialsFetcher rangerCredentialsFetcher;
    private RangerCredentialsClient rangerClient;
    private String bucketNameWithoutAppid;
    private String bucketRegion;
    private String appId;
    private String accountId;

    /**
     * Fields are set only when conf is non-null; a null uri leaves the bucket name null.
     */
    public RangerAuthorizationProvider(@Nullable URI uri, Configuration conf, RangerCredentialsClient rangerClient){
        if(null != conf){
            this.appId = conf.get("fs.ks3.userinfo.appid");
            this.bucketNameWithoutAppid = uri == null ? null
                    : getBucketNameWithoutAppid(uri.getHost(), conf.get("fs.ks3.userinfo.appid"));
            // The default means the region fallback below runs only when fs.ks3.bucket.region is
            // set explicitly to an empty value.
            this.bucketRegion = conf.get("fs.ks3.bucket.region", "cn-beijing-6");
            this.rangerClient = rangerClient;
            if (this.bucketRegion == null || this.bucketRegion.isEmpty()) {
                this.bucketRegion = conf.get("fs.ks3.userinfo.region");
            }
            this.accountId = conf.get("fs.ks3.userinfo.accountid");
            this.rangerCredentialsFetcher = new RangerCredentialsFetcher();
        }
    }

    /**
     * Adds "-appid" unless it is already there or no appid is set. With appid "123": "data"
     * becomes "data-123", "data-123" stays as is, and with a blank appid "data" stays "data".
     */
    private String getBucketNameWithoutAppid(String originBucketName, String appidStr) {
        if (appidStr == null || appidStr.isEmpty()) {
            return originBucketName;
        }
        if (originBucketName.endsWith("-" + appidStr)) {
            return originBucketName;
        }
        return originBucketName + "-" + appidStr;
    }

    /**
     * Holds the cached credential and its expiry. Both are read without locking and written only
     * inside fetchNewCredentials, which runs under this fetcher's lock.
     */
    class RangerCredentialsFetcher {
        private AtomicReference<Authorization> lastCredentialsRef = new AtomicReference<>();
        /**
         * Stores the expiry from the STS response, not the fetch time, and is compared against
         * System.currentTimeMillis.
         */
        private AtomicLong lastGetCredentialsTimeStamp = new AtomicLong();

        Authorization getCredentials() {
            log.info("Get credentials");
            if(needSyncFetchNewCredentials()){ // 第一次要取凭证；过期后也要取凭证
                synchronized (this) {
                    // Checked again inside the lock so threads that were waiting do not fetch
                    // again after the first thread has cached fresh credentials.
                    if(needSyncFetchNewCredentials()){
                        return fetchNewCredentials();
                    }
                }
            }
            // Also reached when a refresh is needed but another thread refreshed first; the value
            // may then be the newly cached one.
            return lastCredentialsRef.get();
        }

        private boolean needSyncFetchNewCredentials() {
            // 没有凭证时要取凭证；过期后要取凭证
            if(lastCredentialsRef.get() == null){
                return true;
            }

            // Strictly greater: with expiry 1000, a call at 1000 still uses the cache and one at
            // 1001 fetches anew.
            return System.currentTimeMillis() > lastGetCredentialsTimeStamp.get();
        }

        private Authorization fetchNewCredentials(){
            try {
                GetSTSResponse stsResp;
                if (rangerClient == null) {
                    log.error("Ranger provider's ranger client is null, impossible!");
                }
                // A configured account id selects the account-scoped STS call; otherwise only
                // region and bucket are sent.
                if (accountId != null) {
                    log.info("Get credentials with accountId {}", accountId);
                    stsResp = rangerClient.getStsWithAccountId(bucketRegion, bucketNameWithoutAppid, accountId);
                } else {
                    log.info("Get credentials without accountId");
                    stsResp = rangerClient.getSTS(bucketRegion, bucketNameWithoutAppid);
                }
                if(stsResp == null){
                    log.error("Ranger provider get fetch new credentials get sts resp null");
                    return null;
                }
                // A denied check returns null without caching, so every later call asks again.
                if(!stsResp.isCheckAuthPass()){
                    return null;
                }
                Authorization authorization = null;
                // The two-argument form is used when the response carries no session token.
                if(stsResp.getTempToken() == null){
                    authorization = new Authorization(
                            stsResp.getTempAK(),
                            stsResp.getTempSK());
                }else {
                    authorization = new Authorization(
                            stsResp.getTempAK(),
                            stsResp.getTempSK(),
                            stsResp.getTempToken()
                    );
                }

                // The credential is stored before its expiry. A lock-free reader that sees the new
                // credential with the old expiry only falls into the locked path and checks again
                // after this thread is done.
                lastCredentialsRef.set(authorization);
                lastGetCredentialsTimeStamp.set(stsResp.getExpiredDate());
                log.info("Fetch new credentials success, ak {}, expire time {}", stsResp.getTempAK(), stsResp.getExpiredDate());
                return authorization;
            }catch (IOException e){
                log.error("Fetch credentials failed", e);
                return null;
            }
        }
    }

    @Override
    public Authorization getCredentials() {
        return rangerCredentialsFetcher.getCredentials();
    }

    /**
     * Does nothing; renewal happens inside getCredentials once the cached expiry has passed.
     */
    @Override
    public void refresh() {

    }
}
