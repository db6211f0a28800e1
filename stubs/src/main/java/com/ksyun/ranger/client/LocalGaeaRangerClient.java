// Stand-in for the Gaea Ranger authorization and STS service (stubs/): a plain plug-in, not a
// rebuilt service. Named in fs.gaea.ranger.plugin.client.impl.
package com.ksyun.ranger.client;

import com.ksyun.ranger.security.authorization.CheckPermissionRequest;
import com.ksyun.ranger.security.authorization.CheckPermissionResponse;
import com.ksyun.ranger.security.authorization.GetRangerAuthPolicyResponse;
import com.ksyun.ranger.security.authorization.UserCredentials;
import com.ksyun.ranger.security.sts.GetSTSResponse;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;

/**
 * Allows every path except those under the prefixes of gaea.ranger.stub.denied.prefixes (absolute
 * paths such as /bucket/private); hands out temporary keys that expire in 15 minutes.
 */
public class LocalGaeaRangerClient implements GaeaRangerObjectStorageClient {
    private String[] deniedPrefixes;

    @Override
    public void init(Configuration configuration) {
        deniedPrefixes = configuration.getTrimmedStrings("gaea.ranger.stub.denied.prefixes");
    }

    @Override
    public CheckPermissionResponse checkPermission(CheckPermissionRequest request) {
        for (String prefix : deniedPrefixes) {
            if (request.getPath().startsWith(prefix)) {
                return new CheckPermissionResponse(false);
            }
        }
        return new CheckPermissionResponse(true);
    }

    @Override
    public Token<?> getDelegationToken(String renewer) {
        return new Token<TokenIdentifier>(renewer.getBytes(StandardCharsets.UTF_8), new byte[0],
                new Text("GAEA_RANGER_STUB"), new Text("ks3"));
    }

    @Override
    public long renew(Token<?> token, Configuration configuration) {
        return System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
    }

    @Override
    public void cancel(Token<?> token, Configuration configuration) {
    }

    @Override
    public GetSTSResponse getSTS(String bucketRegion, String bucket) {
        String id = UUID.randomUUID().toString();
        return new GetSTSResponse(true, "tmp-ak-" + id, "tmp-sk-" + id, "tmp-token-" + id,
                System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15));
    }

    @Override
    public GetSTSResponse getStsWithAccountId(String bucketRegion, String bucket, String accountId) {
        return getSTS(bucketRegion, bucket);
    }

    @Override
    public GetRangerAuthPolicyResponse getRangerAuthPolicy() {
        return null;
    }

    @Override
    public UserCredentials getUserCredentials() {
        return null;
    }

    @Override
    public void close() {
        // nothing to release
    }
}
