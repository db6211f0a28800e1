/*
 * Tests four security paths through Ks3FileSystem: client-side encryption from a key seed, Ranger
 * path checks on create, credentials taken from RangerAuthorizationProvider, and delegation tokens
 * issued by the Ranger client. Each test sets keys on the shared conf and then opens a new
 * instance with open(conf), because the fs built in setup has already read its configuration.
 * After closing the special instance, each test checks the stored result through the plain fs or
 * the store.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.fs.ks3.auth.RangerAuthorizationProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.token.Token;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class Ks3SecurityTest extends Ks3TestBase {

    @Test
    public void createWithAKeySeedStoresCiphertextAndTheCipherStreamReadsPlaintext() throws Exception {
        // With a key seed set, create() encrypts what is written; the reader below must pass the
        // same seed and 128 to decrypt it.
        conf.set("fs.ks3.client.encrypt.key.seed", "seed");
        Ks3FileSystem encrypting = open(conf);
        byte[] data = bytes(3000);
        try (OutputStream out = encrypting.create(new Path("/secret"))) {
            out.write(data);
        } finally {
            encrypting.close();
        }
        // Read through the default fs, which has no seed, so these are the raw stored bytes and
        // must differ from the plaintext.
        byte[] stored = read("/secret");
        assertFalse(Arrays.equals(stored, data));
        try (InputStream in = Utils.getCipherInputStream(fs.open(new Path("/secret")), "seed", 128)) {
            assertArrayEquals(data, readAll(in));
        }
    }

    @Test
    public void rangerDeniesPathsUnderTheDeniedPrefixesOnly() throws Exception {
        conf.setBoolean("fs.ks3.enable.ranger.check.permission", true);
        // The denied prefix includes the bucket name, so the path /private/f in bucket "bucket"
        // falls under /bucket/private, while /public/f does not.
        conf.set("gaea.ranger.stub.denied.prefixes", "/bucket/private");
        Ks3FileSystem checked = open(conf);
        try {
            // Permission is checked when create() is called, and a refusal is an IOException whose
            // message starts with "Permission denied".
            checked.create(new Path("/private/f")).close();
            fail("wrote under a denied prefix");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Permission denied"));
        } finally {
            checked.close();
        }
        // A new instance is opened because the failed one was closed in the finally block above.
        checked = open(conf);
        try {
            checked.create(new Path("/public/f")).close();
            assertTrue(checked.exists(new Path("/public/f")));
        } finally {
            checked.close();
        }
        // The refused create must not have left an object at the key.
        assertFalse(hasKey("private/f"));
    }

    @Test
    public void theFileSystemWorksOnTheRangerStsKeys() throws Exception {
        conf.set("authorization.provider.class", RangerAuthorizationProvider.class.getName());
        Ks3FileSystem sts = open(conf);
        try {
            assertTrue(sts.getStore().getProvider() instanceof RangerAuthorizationProvider);
            // Credentials come from the provider, not from fs.ks3.AccessKey, so their access key
            // id carries the "tmp-ak-" prefix.
            assertTrue(sts.getStore().getProvider().getCredentials().getAccessKeyId().startsWith("tmp-ak-"));
            sts.create(new Path("/sts")).close();
            assertTrue(sts.getFileStatus(new Path("/sts")).isFile());
        } finally {
            sts.close();
        }
    }

    @Test
    public void theDelegationTokenIsTheRangerClients() throws Exception {
        // The token's kind is the Ranger client's, and its identifier is the renewer name encoded
        // as UTF-8.
        Token<?> token = fs.getDelegationToken("yarn");
        assertEquals("GAEA_RANGER_STUB", token.getKind().toString());
        assertArrayEquals("yarn".getBytes(StandardCharsets.UTF_8), token.getIdentifier());
    }
}
