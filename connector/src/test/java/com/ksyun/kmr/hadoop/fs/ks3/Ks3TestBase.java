/*
 * Gives every test a Ks3FileSystem on bucket "bucket" whose endpoint is a JUnit temporary folder,
 * plus helpers for writing, reading and checking keys. Setup fills conf and opens fs through
 * Hadoop's FileSystem factory, and teardown closes it. Tests that change conf must call open(conf)
 * again and close the instance they get back. Paths such as "/x" map to the key "x", which is why
 * hasKey takes keys without a leading slash.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.ranger.client.LocalGaeaRangerClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A Ks3FileSystem on bucket "bucket" of the KS3 stand-in in a temporary folder, created the way
 * Hadoop does.
 */
public abstract class Ks3TestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Configuration conf;
    protected Ks3FileSystem fs;

    @Before
    public void openFileSystem() throws IOException {
        conf = new Configuration();
        conf.set("fs.ks3.impl", Ks3FileSystem.class.getName());
        // The endpoint is a local directory, so each test starts with an empty bucket.
        conf.set("fs.ks3.endpoint", folder.getRoot().getPath());
        conf.set("fs.ks3.AccessKey", "ak");
        conf.set("fs.ks3.AccessSecret", "sk");
        // Ranger calls go to LocalGaeaRangerClient, which reads gaea.ranger.* keys such as the
        // denied prefixes used in Ks3SecurityTest.
        conf.set("fs.gaea.ranger.plugin.client.impl", LocalGaeaRangerClient.class.getName());
        // Only 2 request attempts are made, so a failing call gives up quickly.
        conf.setInt("fs.ks3.request.attempts.maximum", 2);
        fs = open(conf);
    }

    @After
    public void closeFileSystem() throws IOException {
        if (fs != null) {
            fs.close();
        }
    }

    protected static Ks3FileSystem open(Configuration conf) throws IOException {
        // newInstance skips Hadoop's FileSystem cache, so every call returns a new instance that
        // the caller owns and must close.
        return (Ks3FileSystem) FileSystem.newInstance(URI.create("ks3://bucket/"), conf);
    }

    protected static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // The generator is seeded with the length, so bytes(n) returns the same data every time
        // and tests can rebuild expected content instead of keeping it.
        new Random(length).nextBytes(data);
        return data;
    }

    protected void write(String path, byte[] data) throws IOException {
        try (FSDataOutputStream out = fs.create(new Path(path))) {
            out.write(data);
        }
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The final true makes copyBytes close the input stream, so callers can pass an unclosed
        // stream.
        IOUtils.copyBytes(in, bytes, 4096, true);
        return bytes.toByteArray();
    }

    protected byte[] read(String path) throws IOException {
        return readAll(fs.open(new Path(path)));
    }

    protected boolean hasKey(String key) {
        // getMetadata returns null for a missing key, as RetryHandlerTest confirms.
        return fs.getStore().getMetadata(key) != null;
    }
}
