/*
 * Commits job output on a Ks3 file system by collecting pending commit records rather than
 * renaming files. Task attempts leave files ending in PendingCommit.EXT under their own attempt
 * directory. commitTask loads them, writes one ".pending_commit_list" object per task into the job
 * attempt directory and deletes the originals. commitJob lists those objects and feeds each path
 * to a CommitAction whose sink forwards to a DestroyAction. It then deletes the whole pending root
 * and writes the _SUCCESS marker. All path helpers read the static jobTemporarySuffix, so a
 * constructor must have run before the static helpers build correct paths.
 */
package com.ksyun.kmr.hadoop.fs.ks3.committer;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileStatus;
import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystem;
import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystemStore;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.EngineShutter;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.conveyor.CommitAction;
import com.ksyun.kmr.hadoop.fs.ks3.parallel.conveyor.DestroyAction;
import com.ksyun.kmr.hadoop.fs.ks3.requestbuilder.ListFileStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class CommitInfoFileCommitter extends FileOutputCommitter {

    public static final Logger LOG = LoggerFactory.getLogger(CommitInfoFileCommitter.class);
    /**
     * Root of all pending data, with jobTemporarySuffix appended; with suffix "app-1" and output
     * /o it is /o/_direct_output_committer_temporary_app-1.
     */
    public static final String PENDING_DIR_NAME = "_direct_output_committer_temporary_";
    public static final String TASK_DIR_NAME = "_direct_output_committer_tasks";
    public static final String SUCCEEDED_FILE_NAME = "_SUCCESS";
    public static final String SUCCESSFUL_JOB_OUTPUT_DIR_MARKER = "mapreduce.fileoutputcommitter.marksuccessfuljobs";

    private Path outputPath = null;
    private Path workPath = null;

    private Ks3FileSystem fs;
    private Ks3FileSystemStore store;
    /**
     * Static, so it is shared by every instance in the JVM; each constructor overwrites it, and
     * the last one built decides the suffix for all of them.
     */
    private static String jobTemporarySuffix;

    public CommitInfoFileCommitter(Path outputPath, JobContext context) throws IOException {
        super(outputPath, context);
        // Falls back to the empty string when spark.app.id is unset, leaving the pending root
        // named by PENDING_DIR_NAME alone.
        jobTemporarySuffix = context.getConfiguration().get("spark.app.id", "");
        if (null != outputPath) {
            // The cast throws ClassCastException when the output path's file system is not a
            // Ks3FileSystem.
            fs = (Ks3FileSystem) FileSystem.get(outputPath.toUri(), context.getConfiguration());
            store = fs.getStore();
            this.outputPath = fs.makeQualified(outputPath);
            // The work path is only set when the context's class name contains
            // "TaskAttemptContext"; for plain job contexts it stays null, and getWorkPath then
            // returns null.
            if (context.getClass().toString().contains("TaskAttemptContext")) {
                workPath = getTaskAttemptPath((TaskAttemptContext) context, outputPath);
            }
        }
    }

    private Path getPendingJobAttemptsPath() {
        return getPendingJobAttemptsPath(getOutputPath());
    }

    private static Path getPendingJobAttemptsPath(Path out) {
        return new Path(out, CommitInfoFileCommitter.PENDING_DIR_NAME +
                jobTemporarySuffix);
    }

    /**
     * Uses attempt 0 when MRJobConfig.APPLICATION_ATTEMPT_ID is not configured.
     */
    private static int getAppAttemptId(JobContext context) {
        return
                context.getConfiguration().getInt(
                        MRJobConfig.APPLICATION_ATTEMPT_ID, 0);
    }

    public Path getJobAttemptPath(JobContext context) {
        return getJobAttemptPath(context, getOutputPath());
    }

    public static Path getJobAttemptPath(JobContext context, Path out) {
        return getJobAttemptPath(getAppAttemptId(context), out);
    }

    protected Path getJobAttemptPath(int appAttemptId) {
        return getJobAttemptPath(appAttemptId, getOutputPath());
    }

    /**
     * With output /o, suffix "app-1" and attempt 0 this gives
     * /o/_direct_output_committer_temporary_app-1/0.
     */
    private static Path getJobAttemptPath(int appAttemptId, Path out) {
        return new Path(getPendingJobAttemptsPath(out), String.valueOf(appAttemptId));
    }

    private Path getPendingTaskAttemptsPath(JobContext context) {
        return getPendingTaskAttemptsPath(context, getOutputPath());
    }

    private static Path getPendingTaskAttemptsPath(JobContext context, Path out) {
        return new Path(getJobAttemptPath(context, out), TASK_DIR_NAME);
    }

    /**
     * Gives <job attempt path>/_direct_output_committer_tasks/<task attempt id>, the directory
     * where one attempt's pending commit files are collected.
     */
    public Path getTaskAttemptPath(TaskAttemptContext context) {
        return new Path(getPendingTaskAttemptsPath(context),
                String.valueOf(context.getTaskAttemptID()));
    }

    public static Path getTaskAttemptPath(TaskAttemptContext context, Path out) {
        return new Path(getPendingTaskAttemptsPath(context, out),
                String.valueOf(context.getTaskAttemptID()));
    }

    public Path getCommittedTaskPath(TaskAttemptContext context) {
        return getCommittedTaskPath(getAppAttemptId(context), context);
    }

    /**
     * Named by the task id, not the attempt id, so every attempt of one task maps to the same
     * name; commitTask appends ".pending_commit_list" to it.
     */
    protected Path getCommittedTaskPath(int appAttemptId, TaskAttemptContext context) {
        return new Path(getJobAttemptPath(appAttemptId),
                String.valueOf(context.getTaskAttemptID().getTaskID()));
    }

    /**
     * Picks out the per-file pending commit records inside a task attempt directory.
     */
    public static class PendingCommitFilter implements PathFilter {
        @Override
        public boolean accept(Path path) {
            return path.getName().endsWith(PendingCommit.EXT);
        }
    }

    /**
     * The suffix must match the one commitTask appends when it writes a committed task list.
     */
    public static class PendingCommitListFilter implements PathFilter {
        @Override
        public boolean accept(Path path) {
            return path.getName().endsWith(".pending_commit_list");
        }
    }

    @Override
    public Path getWorkPath() {
        return workPath;
    }

    @Override
    public void setupJob(JobContext context) throws IOException {
        // Setting up deletes any pending root left behind under the same suffix, so a job starts
        // without stale commit records.
        cleanupJob(context);
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
        final Path jobAttemptPath = getJobAttemptPath(context);
        Ks3FileStatus jobAttemptDirStatus = null;
        try {
            jobAttemptDirStatus = fs.getFileStatus(jobAttemptPath, false);
            LOG.info("No need to check sub dirs for commitJob");
        } catch (FileNotFoundException e) {
            // With no job attempt directory, no task committed anything; the commit phase is
            // skipped, but cleanup and the success marker still follow.
            LOG.warn("No Output found for commitJob");
        }


        if (null != jobAttemptDirStatus) {
            // commit every pending commit list found, then hand each committed entry over for removal
            final ListFileStatus listFileStatus = new ListFileStatus(fs, jobAttemptPath, false, jobAttemptDirStatus);
            // One exception holder is shared by both actions, so a failure recorded by either one
            // lands in the same place.
            final AtomicReference<Exception> exceptionAtomicReference = new AtomicReference<>();
            final DestroyAction destroyAction = new DestroyAction(store, exceptionAtomicReference);
            final CommitAction commitAction = new CommitAction(store, exceptionAtomicReference);
            try {
                commitAction.startEngines();
                destroyAction.startEngines();
                // The sink is wired before any data is sent, so each path that CommitAction
                // finishes goes on to DestroyAction.
                commitAction.sink = dataLoc -> destroyAction.sendData(dataLoc);

                listFileStatus.genStream(commitAction.getExceptionAtomicReference())
                        .map(batch -> {
                            // Each listed batch is reduced to the committed task lists; other
                            // objects under the job attempt directory are ignored.
                            final List<Ks3FileStatus> fss = listFileStatus.wrapToFileStatus(batch, new CommitInfoFileCommitter.PendingCommitListFilter());
                            LOG.info("wrap batch finished");
                            return fss;
                        })
                        .forEach(stats -> {
                            for (final Ks3FileStatus stat : stats) {
                                // A false return stops sending the rest of this batch only;
                                // forEach still goes on to the next batch.
                                if (!commitAction.source().sendData(Collections.singletonMap("data", stat.getPath()))) {
                                    break;
                                }
                            }
                            LOG.info("message batch finished");
                        });
            } finally {
                // Engines are shut down in the finally block, whether listing and sending finish
                // normally or throw.
                EngineShutter.shutdownAll(commitAction, destroyAction);
            }
        }



        // Deleting the pending root also removes the committed task lists once they have been
        // processed.
        cleanupJob(context);

        // The marker is written unless marksuccessfuljobs is set to false; create followed by
        // close leaves an empty _SUCCESS object.
        if (context.getConfiguration().getBoolean(
                SUCCESSFUL_JOB_OUTPUT_DIR_MARKER, true)) {
            Path markerPath = new Path(this.outputPath, SUCCEEDED_FILE_NAME);
            fs.create(markerPath).close();
        }
    }

    @Deprecated
    @Override
    public void cleanupJob(JobContext context) throws IOException {
        final Path pendingJobAttemptsPath = getPendingJobAttemptsPath();
        // Deletes the whole pending root recursively, including every app attempt under the
        // current suffix.
        store.deleteDir(fs.pathToKey(pendingJobAttemptsPath), true);
    }

    @Override
    public void abortJob(JobContext context, JobStatus.State state) throws IOException {
        cleanupJob(context);
    }

    @Override
    public void setupTask(TaskAttemptContext context) throws IOException {
    }

    public void commitTask(TaskAttemptContext context) throws IOException {
        commitTask(context, null);
    }

    @Override
    @InterfaceAudience.Private
    public void commitTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
        context.progress();
        TaskAttemptID attemptId = context.getTaskAttemptID();
        // The passed path is replaced; the task attempt directory is always derived from the
        // context.
        taskAttemptPath = getTaskAttemptPath(context);
        LOG.info("No need to check sub dirs for commitTask");
        Ks3FileStatus taskAttemptDirStatus;
        try {
            taskAttemptDirStatus = fs.getFileStatus(taskAttemptPath, false);
        } catch (FileNotFoundException e) {
            taskAttemptDirStatus = null;
        }
        if (null != taskAttemptDirStatus) {
            final Path committedTaskPath = getCommittedTaskPath(context);
            final PendingCommitList pendingCommitList = new PendingCommitList();
            final List<String> pendingCommitPaths = new LinkedList<>();
            final Ks3FileStatus[] fss = new ListFileStatus(fs, taskAttemptPath, true, taskAttemptDirStatus).listStatus(new PendingCommitFilter());
            for (Ks3FileStatus status : fss) {
                final Path itemPath = status.getPath();
                // Each record's key is saved so it can be deleted once its contents are in the
                // combined list.
                pendingCommitPaths.add(fs.pathToKey(itemPath));
                final PendingCommit itemCommit = PendingCommit.load(fs, itemPath);
                pendingCommitList.data.add(itemCommit);
            }
            // The task attempt directory's own key, with a trailing slash, is deleted together
            // with the records.
            pendingCommitPaths.add(fs.pathToKey(taskAttemptPath) + "/");
            // The combined list is written before anything is deleted, so the records still exist
            // if this put fails.
            store.putObject(fs.pathToKey(committedTaskPath) + ".pending_commit_list", pendingCommitList.toBytes());
            store.deleteObjects(pendingCommitPaths);
        } else {
            // A task that left no attempt directory has nothing to commit and only logs a warning.
            LOG.warn("No Output found for " + attemptId);
        }
    }

    public void abortTask(TaskAttemptContext context) throws IOException {
        abortTask(context, null);
    }

    @Override
    @InterfaceAudience.Private
    public void abortTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
        context.progress();
        taskAttemptPath = getTaskAttemptPath(context);
        // Only this attempt's directory is removed; a list already committed for the task under
        // the job attempt path is left in place.
        store.deleteDir(fs.pathToKey(taskAttemptPath), true);
    }

    public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
        // Always true, so commitTask runs for every task; it handles the case with no output
        // itself.
        return true;
    }

    @Override
    @InterfaceAudience.Private
    public boolean needsTaskCommit(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
        return true;
    }

    @Deprecated
    @Override
    public boolean isRecoverySupported() {
        // Recovery is unsupported, in line with recoverTask throwing.
        return false;
    }

    @Override
    public boolean isCommitJobRepeatable(JobContext context) throws IOException {
        return false;
    }

    @Override
    public void recoverTask(TaskAttemptContext context) throws IOException {
        LOG.warn("Cannot recover task {" + context.getTaskAttemptID() + "}");
        throw new IOException("unsupport recover task");
    }
}
