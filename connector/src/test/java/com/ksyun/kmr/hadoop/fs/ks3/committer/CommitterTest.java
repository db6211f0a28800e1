/*
 * Runs Hadoop's PathOutputCommitter life cycle on ks3 output: the direct CommitInfoFileCommitter
 * chosen by Ks3CommitterFactory, aborts, and DirectFileOutputCommitter, which commits directly on
 * ks3 unless fs.ks3.direct.enable is false and plainly on other schemes. Each test chooses the
 * factory per scheme through conf, sets up the job and then the task, writes one part file under
 * the work path, and commits the task before the job. assertCommitted then checks the output, the
 * _SUCCESS marker and that no pending or _temporary objects are left. The last test checks that
 * pending-commit files refuse classes other than their own when deserialized.
 */
package com.ksyun.kmr.hadoop.fs.ks3.committer;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3TestBase;
import com.ksyun.kmr.hadoop.fs.ks3.ReadBufferHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.NamedCommitterFactory;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommitterTest extends Ks3TestBase {
    /**
     * All committers here share reduce task 0, attempt 0, of job 1 on "local".
     */
    private final TaskAttemptID attempt = new TaskAttemptID("local", 1, TaskType.REDUCE, 0, 0);
    private TaskAttemptContext task;
    private JobContext job;

    /**
     * The committers get the file system from Hadoop's cache, unlike the base class's uncached fs,
     * so the cached instance is closed here to stop it from carrying into the next test.
     */
    @After
    public void closeCachedFileSystem() throws IOException {
        // the committers take the file system from Hadoop's cache
        FileSystem.get(URI.create("ks3://bucket/"), conf).close();
    }

    private PathOutputCommitter committer(Path out) throws IOException {
        // The contexts are kept in fields because commit() and the abort calls need the same task
        // and job objects.
        task = new TaskAttemptContextImpl(conf, attempt);
        job = new JobContextImpl(conf, attempt.getJobID());
        PathOutputCommitter committer = PathOutputCommitterFactory.createCommitter(out, task);
        // The job is set up before the task; the work path used for writing depends on both.
        committer.setupJob(job);
        committer.setupTask(task);
        return committer;
    }

    private void writeTaskOutput(PathOutputCommitter committer, byte[] data) throws IOException {
        Path part = new Path(committer.getWorkPath(), "part-r-00000");
        try (OutputStream out = part.getFileSystem(conf).create(part)) {
            out.write(data);
        }
    }

    private void commit(PathOutputCommitter committer) throws IOException {
        // The task is committed before the job.
        committer.commitTask(task);
        committer.commitJob(job);
    }

    private void assertCommitted(String out, byte[] data) throws IOException {
        assertArrayEquals(data, read("/" + out + "/part-r-00000"));
        assertTrue(hasKey(out + "/_SUCCESS"));
        assertFalse(fs.getStore().listAllObjects(out + "/" + CommitInfoFileCommitter.PENDING_DIR_NAME).isNotEmpty());
        assertFalse(fs.getStore().listAllObjects(out + "/_temporary").isNotEmpty());
    }

    @Test
    public void directCommitCompletesTheUploadsAtJobCommit() throws Exception {
        conf.set("mapreduce.outputcommitter.factory.scheme.ks3", Ks3CommitterFactory.class.getName());
        // A 1000-byte block with 2500 bytes of output makes the task write a three-part multipart
        // upload.
        conf.setInt("fs.ks3.multipart.uploads.block.size", 1000);
        PathOutputCommitter committer = committer(new Path("ks3://bucket/out"));
        assertTrue(committer instanceof CommitInfoFileCommitter);
        byte[] data = bytes(2500);
        writeTaskOutput(committer, data);
        // Until the job is committed, the part file is held as a pending upload and is not visible
        // at its final key.
        assertFalse(hasKey("out/part-r-00000"));
        commit(committer);
        assertCommitted("out", data);
    }

    @Test
    public void abortTaskAndAbortJobLeaveNothing() throws Exception {
        conf.set("mapreduce.outputcommitter.factory.scheme.ks3", Ks3CommitterFactory.class.getName());
        PathOutputCommitter committer = committer(new Path("ks3://bucket/out"));
        writeTaskOutput(committer, bytes(10));
        // Aborting the task removes everything under this attempt's pending directory.
        committer.abortTask(task);
        assertFalse(fs.getStore().listAllObjects("out/" + CommitInfoFileCommitter.PENDING_DIR_NAME + "/0/"
                + CommitInfoFileCommitter.TASK_DIR_NAME + "/attempt").isNotEmpty());
        writeTaskOutput(committer, bytes(10));
        committer.commitTask(task);
        // Aborting the job after a committed task removes all output, leaving only the "out/"
        // directory key.
        committer.abortJob(job, JobStatus.State.FAILED);
        assertEquals(Collections.singletonList("out/"), fs.getStore().listAllObjects("out/").getObjectKeys());
    }

    @Test
    public void directFileOutputCommitterCommitsDirectlyOnKs3AndPlainlyElsewhere() throws Exception {
        conf.set("mapreduce.outputcommitter.factory.scheme.ks3", NamedCommitterFactory.class.getName());
        conf.set("mapreduce.outputcommitter.factory.scheme.file", NamedCommitterFactory.class.getName());
        conf.set("mapreduce.outputcommitter.named.classname", DirectFileOutputCommitter.class.getName());
        PathOutputCommitter direct = committer(new Path("ks3://bucket/direct"));
        // On ks3 with direct commits enabled, the work path lies under the pending directory, not
        // under _temporary.
        assertTrue(direct.getWorkPath().toString().contains(CommitInfoFileCommitter.PENDING_DIR_NAME));
        writeTaskOutput(direct, bytes(10));
        commit(direct);
        assertCommitted("direct", bytes(10));

        // With direct commits turned off, the same committer class falls back to
        // FileOutputCommitter's _temporary layout.
        conf.setBoolean("fs.ks3.direct.enable", false);
        PathOutputCommitter plain = committer(new Path("ks3://bucket/plain"));
        assertTrue(plain.getWorkPath().toString().contains(FileOutputCommitter.PENDING_DIR_NAME));
        writeTaskOutput(plain, bytes(20));
        commit(plain);
        assertCommitted("plain", bytes(20));

        Path local = new Path(folder.newFolder().toURI().toString(), "out");
        // On the file scheme it always uses the plain layout.
        PathOutputCommitter onFile = committer(local);
        assertTrue(onFile.getWorkPath().toString().contains(FileOutputCommitter.PENDING_DIR_NAME));
        writeTaskOutput(onFile, bytes(30));
        commit(onFile);
        assertTrue(local.getFileSystem(conf).exists(new Path(local, "part-r-00000")));
    }

    @Test
    public void pendingCommitsRefuseForeignClasses() throws Exception {
        PendingCommitList list = new PendingCommitList();
        // A list holding one commit for key "k" is serialized with toBytes and must load back
        // unchanged.
        list.data.add(PendingCommit.build("k", "id", new ArrayList<>()));
        fs.getStore().putObject("good.pending_commit_list", list.toBytes());
        assertEquals("k", PendingCommitList.load(fs.getStore(), "good.pending_commit_list", null).data.get(0).key);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A plain HashMap written with ObjectOutputStream stands for a file that is not a
            // pending-commit list.
            out.writeObject(new HashMap<String, String>());
        }
        fs.getStore().putObject("bad.pending_commit_list", bytes.toByteArray());
        try {
            // Both loaders wrap the refusal in a RuntimeException whose cause is
            // InvalidClassException.
            PendingCommitList.load(fs.getStore(), "bad.pending_commit_list", null);
            fail("loaded a foreign class");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof InvalidClassException);
        }
        try {
            PendingCommit.load(fs, new Path("/bad.pending_commit_list"));
            fail("loaded a foreign class");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof InvalidClassException);
        }
        // the refused file's read buffer went back: a cap of its size still lets it be read
        ReadBufferHolder.initialize(bytes.size());
        try {
            assertArrayEquals(bytes.toByteArray(), read("/bad.pending_commit_list"));
        } finally {
            // The cap is static, so -1 is restored even if the read fails.
            ReadBufferHolder.initialize(-1);
        }
    }
}
