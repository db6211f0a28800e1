/*
 * Exercises the connector against the store set up by Ks3TestBase. It covers credentials and
 * endpoint parsing, directory markers, create, status, listing, rename, delete, close and paged
 * listing. Names from listings are compared as sorted key sets, with a trailing slash marking
 * directories, so order never matters.
 */
package com.ksyun.kmr.hadoop.fs.ks3;

import com.ksyun.kmr.hadoop.fs.ks3.auth.Ks3AuthorizationProvider;
import com.ksyun.ks3.dto.Authorization;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.service.Ks3;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class Ks3FileSystemTest extends Ks3TestBase {

    /**
     * Directory names get a slash, so a directory and a file with the same key stay apart in the
     * set.
     */
    private TreeSet<String> names(FileStatus[] statuses) {
        TreeSet<String> names = new TreeSet<>();
        for (FileStatus status : statuses) {
            names.add(fs.pathToKey(status.getPath()) + (status.isDirectory() ? "/" : ""));
        }
        return names;
    }

    private TreeSet<String> names(RemoteIterator<LocatedFileStatus> it) throws IOException {
        List<FileStatus> statuses = new ArrayList<>();
        while (it.hasNext()) {
            LocatedFileStatus status = it.next();
            // A located status must carry block locations exactly when it is a file.
            assertEquals(status.isFile(), status.getBlockLocations() != null);
            statuses.add(status);
        }
        return names(statuses.toArray(new FileStatus[0]));
    }

    /**
     * URI user info supplies the keys when no settings do, and a token from fs.ks3.AccessToken is
     * taken even alongside URI keys. Without user info the setting keys apply. With neither, open
     * fails with a Ks3ClientException that names fs.ks3.AccessKey somewhere down the cause chain.
     */
    @Test
    public void openTakesKeysFromTheUriOrSettingsAndRefusesNone() throws Exception {
        Authorization fromUri = new Ks3AuthorizationProvider(URI.create("ks3://uak:usk@b"), new Configuration(false))
                .getCredentials();
        assertEquals("uak", fromUri.getAccessKeyId());
        assertEquals("usk", fromUri.getAccessKeySecret());
        Configuration withToken = new Configuration(false);
        withToken.set("fs.ks3.AccessKey", "cak");
        withToken.set("fs.ks3.AccessSecret", "csk");
        withToken.set("fs.ks3.AccessToken", "tok");
        assertEquals("tok", new Ks3AuthorizationProvider(URI.create("ks3://uak:usk@b"), withToken)
                .getCredentials().getSecurityToken());
        assertEquals("cak", new Ks3AuthorizationProvider(URI.create("ks3://b"), withToken)
                .getCredentials().getAccessKeyId());

        Configuration noKeys = new Configuration(conf);
        noKeys.unset("fs.ks3.AccessKey");
        noKeys.unset("fs.ks3.AccessSecret");
        try {
            open(noKeys).close();
            fail("opened without keys");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Walks the causes until it reaches the client exception; if there is none, cause
            // becomes null and the test fails with a NullPointerException.
            while (!(cause instanceof Ks3ClientException)) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage().contains("fs.ks3.AccessKey"));
        }
    }

    /**
     * The bucket is the host up to a known endpoint suffix, and that suffix becomes the endpoint.
     * A host with no known suffix keeps the default endpoint.
     */
    @Test
    public void bucketHostNamesTheEndpoint() {
        assertEquals("b.x", Ks3FileSystemStore.getBucketAndEndpoint(
                URI.create("ks3://b.x.ks3-cn-beijing.ksyuncs.com/k"), "dflt").getKey());
        assertEquals("ks3-cn-beijing.ksyuncs.com", Ks3FileSystemStore.getBucketAndEndpoint(
                URI.create("ks3://b.x.ks3-cn-beijing.ksyuncs.com/k"), "dflt").getValue());
        assertEquals("kss.ksyun.com", Ks3FileSystemStore.getBucketAndEndpoint(
                URI.create("ks3://b.kss.ksyun.com"), "dflt").getValue());
        assertEquals("dflt", Ks3FileSystemStore.getBucketAndEndpoint(
                URI.create("ks3://b.ks3.example.com"), "dflt").getValue());
    }

    /**
     * mkdirs writes a marker key ending in a slash for each missing level. It throws
     * FileAlreadyExistsException both at a file and below one.
     */
    @Test
    public void mkdirsWritesMarkersForMissingParentsAndRefusesAFileInTheWay() throws Exception {
        assertTrue(fs.mkdirs(new Path("/a/b/c")));
        assertTrue(hasKey("a/") && hasKey("a/b/") && hasKey("a/b/c/"));
        write("/a/f", new byte[1]);
        try {
            fs.mkdirs(new Path("/a/f"));
            fail("mkdirs on a file");
        } catch (FileAlreadyExistsException expected) {
        }
        try {
            fs.mkdirs(new Path("/a/f/g"));
            fail("mkdirs under a file");
        } catch (FileAlreadyExistsException expected) {
        }
    }

    /**
     * Writing creates the parent's marker. After a seek to the length, read gives -1, and opening
     * a directory throws FileNotFoundException.
     */
    @Test
    public void writeAndReadAFile() throws Exception {
        byte[] data = bytes(5000);
        write("/w/file", data);
        assertTrue(hasKey("w/"));
        assertArrayEquals(data, read("/w/file"));
        try (FSDataInputStream in = fs.open(new Path("/w/file"))) {
            in.seek(5000);
            assertEquals(-1, in.read());
        }
        try {
            fs.open(new Path("/w"));
            fail("opened a directory");
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * create without overwrite refuses an existing file. createNonRecursive needs the parent to
     * exist, and then writes the key.
     */
    @Test
    public void createRefusesAnExistingFileWithoutOverwriteAndAMissingParentWhenNonRecursive() throws Exception {
        write("/c/file", bytes(3));
        try {
            fs.create(new Path("/c/file"), false);
            fail("overwrote");
        } catch (FileAlreadyExistsException expected) {
        }
        try {
            fs.createNonRecursive(new Path("/missing/file"), FsPermission.getFileDefault(),
                    EnumSet.of(CreateFlag.CREATE), 4096, (short) 1, 1024, null);
            fail("created under a missing parent");
        } catch (FileNotFoundException expected) {
        }
        fs.createNonRecursive(new Path("/c/other"), FsPermission.getFileDefault(),
                EnumSet.of(CreateFlag.CREATE), 4096, (short) 1, 1024, null).close();
        assertTrue(hasKey("c/other"));
    }

    /**
     * A file reports its length and a modification time within a minute of now. A directory can be
     * shown by a marker, by being the root, or, with the check on, only by a child key.
     */
    @Test
    public void statusOfFileMarkerImpliedDirectoryRootAndMissing() throws Exception {
        write("/s/file", bytes(7));
        Ks3FileStatus file = fs.getFileStatus(new Path("/s/file"));
        assertTrue(file.isFile());
        assertEquals(7, file.getLen());
        assertTrue(Math.abs(file.getModificationTime() - System.currentTimeMillis()) < 60000);
        assertTrue(fs.getFileStatus(new Path("/s")).isDirectory());
        assertTrue(fs.getFileStatus(new Path("/")).isDirectory());
        // putObject goes to the store directly, so no marker for implied is written.
        fs.getStore().putObject("implied/child", new byte[1]);
        Ks3FileStatus implied = fs.getFileStatus(new Path("/implied"));
        assertTrue(implied.isDirectory() && implied.isCheckedIsNotEmpty());
        try {
            // With the second argument false, a directory that has no marker is not found.
            fs.getFileStatus(new Path("/implied"), false);
            fail("implied directory found without checkSub");
        } catch (FileNotFoundException expected) {
        }
        try {
            fs.getFileStatus(new Path("/nothing"));
            fail("found a missing path");
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * A name with the .txt suffix is reported missing even though its marker key exists, while a
     * plain name with the same kind of marker is a directory.
     */
    @Test
    public void statusOfAWhitelistedSuffixFailsBeforeTheMarkerLookup() throws Exception {
        fs.getStore().createEmptyObject("dir.txt/");
        try {
            fs.getFileStatus(new Path("/dir.txt"));
            fail("looked past the whitelist");
        } catch (FileNotFoundException expected) {
        }
        fs.getStore().createEmptyObject("plain/");
        assertTrue(fs.getFileStatus(new Path("/plain")).isDirectory());
    }

    /**
     * listStatus gives one level, with subdirectories as entries, and a glob narrows it.
     * listStatusWithFilter with true also lists nested keys and their directories, and a path
     * filter applies to names.
     */
    @Test
    public void listStatusGivesChildrenWithoutItself() throws Exception {
        write("/l/f1", bytes(1));
        write("/l/part-1", bytes(1));
        write("/l/part-2", bytes(1));
        fs.mkdirs(new Path("/l/sub"));
        write("/l/sub/deep", bytes(1));
        assertEquals(new TreeSet<>(Arrays.asList("l/f1", "l/part-1", "l/part-2", "l/sub/")),
                names(fs.listStatus(new Path("/l"))));
        assertEquals(new TreeSet<>(Arrays.asList("l/part-1", "l/part-2")),
                names(fs.listStatus(new Path("/l/part*"))));
        assertEquals(new TreeSet<>(Arrays.asList("l/f1", "l/part-1", "l/part-2", "l/sub/", "l/sub/deep")),
                names(fs.listStatusWithFilter(new Path("/l"), true)));
        assertEquals(new TreeSet<>(Collections.singletonList("l/sub/")),
                names(fs.listStatusWithFilter(new Path("/l"), false, p -> p.getName().startsWith("s"))));
    }

    /**
     * listFiles gives files only: all nested ones when recursive, only direct ones otherwise, and
     * a file path gives the file itself. listLocatedStatus also lists subdirectories.
     */
    @Test
    public void listFilesAndLocatedStatus() throws Exception {
        write("/i/f1", bytes(1));
        write("/i/sub/f2", bytes(2));
        assertEquals(new TreeSet<>(Arrays.asList("i/f1", "i/sub/f2")),
                names(fs.listFiles(new Path("/i"), true)));
        assertEquals(new TreeSet<>(Collections.singletonList("i/f1")),
                names(fs.listFiles(new Path("/i"), false)));
        assertEquals(new TreeSet<>(Collections.singletonList("i/sub/f2")),
                names(fs.listFiles(new Path("/i/sub/f2"), false)));
        assertEquals(new TreeSet<>(Arrays.asList("i/f1", "i/sub/")),
                names(fs.listLocatedStatus(new Path("/i"))));
    }

    /**
     * rename copies each key and deletes the source. For a directory, the moved set includes the
     * markers e/ and e/sub/ that were made when the files were written.
     */
    @Test
    public void renameMovesAFileAndADirectoryKeyByKey() throws Exception {
        byte[] data = bytes(100);
        write("/r/file", data);
        assertTrue(fs.rename(new Path("/r/file"), new Path("/r/moved")));
        assertFalse(hasKey("r/file"));
        assertArrayEquals(data, read("/r/moved"));

        write("/d/x", bytes(1));
        write("/d/sub/y", bytes(2));
        assertTrue(fs.rename(new Path("/d"), new Path("/e")));
        assertEquals(new TreeSet<>(Arrays.asList("e/", "e/sub/", "e/sub/y", "e/x")),
                new TreeSet<>(fs.getStore().listAllObjects("e/").getObjectKeys()));
        assertFalse(fs.getStore().listAllObjects("d/").isNotEmpty());

        // a source that can't be deleted: the rename fails and keeps every copy
        write("/f/x", bytes(1));
        write("/f/sub/y", bytes(2));
        // Wraps the client in a proxy that fails deleting f/x with a 500 and passes every other
        // call through. It unwraps InvocationTargetException so callers see the real exception.
        Ks3 client = fs.getStore().ks3Client;
        fs.getStore().ks3Client = (Ks3) Proxy.newProxyInstance(Ks3.class.getClassLoader(),
                new Class<?>[] {Ks3.class}, (proxy, method, args) -> {
                    if (method.getName().equals("deleteObject") && "f/x".equals(args[1])) {
                        throw new Ks3ServiceException(500, "delete failed");
                    }
                    try {
                        return method.invoke(client, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        try {
            fs.rename(new Path("/f"), new Path("/g"));
            fail("a failed delete reported as moved");
        } catch (IOException expected) {
        }
        // After the failed delete, the source key stays and the copies already made stay too.
        assertTrue(hasKey("f/x") && hasKey("g/x") && hasKey("g/sub/y"));
    }

    /**
     * Each refused rename returns false instead of throwing: onto a file, onto a non-empty
     * directory, into itself, under a missing parent, or from a missing source.
     */
    @Test
    public void renameRefusesAFileTargetANonEmptyDirectoryItselfAndAMissingParent() throws Exception {
        write("/m/src/a", bytes(1));
        write("/m/file", bytes(1));
        write("/m/full/b", bytes(1));
        assertFalse(fs.rename(new Path("/m/src"), new Path("/m/file")));
        assertFalse(fs.rename(new Path("/m/src"), new Path("/m/full")));
        assertFalse(fs.rename(new Path("/m/src"), new Path("/m/src/inner")));
        assertFalse(fs.rename(new Path("/m/file"), new Path("/none/file")));
        assertFalse(fs.rename(new Path("/m/missing"), new Path("/m/other")));
        assertTrue(hasKey("m/src/a") && hasKey("m/file"));
    }

    /**
     * delete without recursive throws on a non-empty directory, deletes a file and removes an
     * empty directory's marker. It returns false for a path already gone, and deleteObjects takes
     * full URIs.
     */
    @Test
    public void deleteRemovesAndRefusesANonEmptyDirectoryWithoutRecursive() throws Exception {
        write("/x/a", bytes(1));
        write("/x/b", bytes(1));
        try {
            fs.delete(new Path("/x"), false);
            fail("deleted a non-empty directory");
        } catch (IOException expected) {
        }
        assertTrue(fs.delete(new Path("/x/a"), false));
        assertFalse(hasKey("x/a"));
        assertTrue(fs.delete(new Path("/x"), true));
        assertFalse(fs.exists(new Path("/x")));
        assertFalse(fs.delete(new Path("/x"), true));

        fs.mkdirs(new Path("/y/empty"));
        assertTrue(fs.delete(new Path("/y/empty"), false));
        assertFalse(hasKey("y/empty/"));

        write("/z/1", bytes(1));
        write("/z/2", bytes(1));
        fs.deleteObjects(new ArrayList<>(Arrays.asList("ks3://bucket/z/1", "ks3://bucket/z/2")));
        assertFalse(hasKey("z/1") || hasKey("z/2"));
    }

    /**
     * append throws an IOException on an existing file.
     */
    @Test
    public void appendIsRefused() throws Exception {
        write("/p", bytes(1));
        try {
            fs.append(new Path("/p"));
            fail("appended");
        } catch (IOException expected) {
        }
    }

    /**
     * close drops the client and the credentials client and shuts the io, copy and delete pools; a
     * second close must not throw.
     */
    @Test
    public void closeReleasesClientRangerClientAndPools() throws Exception {
        Ks3FileSystemStore store = fs.getStore();
        fs.close();
        assertNull(store.ks3Client);
        assertNull(store.getRangerCredentialsClient());
        assertTrue(fs.getBoundedIOThreadPool().isShutdown());
        assertTrue(store.parallelCopyExecutorService.isShutdown()
                && store.parallelDeleteExecutorService.isShutdown());
        fs.close();
        fs = null;
    }

    /**
     * listAllSubPaths returns direct objects and the two prefixes separately. listAllObjects with
     * a second argument of 4 returns exactly the first four keys in key order, and with 0 returns
     * all six.
     */
    @Test
    public void listDirPagesWithSmallPagesAndALimit() throws Exception {
        for (String key : Arrays.asList("q/a", "q/b/1", "q/b/2", "q/c", "q/d/1", "q/e")) {
            fs.getStore().putObject(key, new byte[1]);
        }
        ListObjectsResult dirs = fs.getStore().listAllSubPaths("q/", 0, 2);
        assertEquals(Arrays.asList("q/a", "q/c", "q/e"), dirs.getObjectKeys());
        assertEquals(Arrays.asList("q/b/", "q/d/"), dirs.commonPrefixes);
        assertEquals(Arrays.asList("q/a", "q/b/1", "q/b/2", "q/c"),
                fs.getStore().listAllObjects("q/", 4, 3).getObjectKeys());
        // A third argument of 1 still gathers all six keys.
        assertEquals(6, fs.getStore().listAllObjects("q/", 0, 1).getObjectKeys().size());
    }
}
