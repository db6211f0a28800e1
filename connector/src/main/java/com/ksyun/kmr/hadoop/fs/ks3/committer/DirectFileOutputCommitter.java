/*
 * Chooses at construction time between the Ks3 commit-record committer and the stock
 * FileOutputCommitter, then forwards every lifecycle call to the chosen one. Direct mode is used
 * only when the output file system's class name contains "Ks3FileSystem" and fs.ks3.direct.enable
 * is not false. Otherwise the inherited FileOutputCommitter logic runs unchanged.
 */
package com.ksyun.kmr.hadoop.fs.ks3.committer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

public class DirectFileOutputCommitter extends FileOutputCommitter {
    private static final Log LOG = LogFactory.getLog(DirectFileOutputCommitter.class);
    /**
     * Stays false when outputPath is null, because init then skips the whole check and every call
     * goes to the parent class.
     */
    private boolean directWrite = false;
    /**
     * Created only when directWrite is true; every read of it is guarded by that flag.
     */
    private CommitInfoFileCommitter innerCommitter;

    /**
     * Both constructors run the parent constructor first, so the fallback state exists even when
     * direct mode is chosen.
     */
    public DirectFileOutputCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
        super(outputPath, context);
        init(outputPath, context);
    }

    public DirectFileOutputCommitter(Path outputPath, JobContext context) throws IOException {
        super(outputPath, context);
        init(outputPath, context);
    }

    public void init(Path outputPath, JobContext context) throws IOException {

        if (null != outputPath) {
            final Configuration conf = context.getConfiguration();
            final FileSystem fs = outputPath.getFileSystem(conf);
            // Matches on the simple class name rather than instanceof, so any class whose simple
            // name contains "Ks3FileSystem" qualifies.
            if (!fs.getClass().getSimpleName().contains("Ks3FileSystem")) {
                directWrite = false; // not using Ks3
            } else {
                // Defaults to true: on Ks3, direct writing is on unless fs.ks3.direct.enable is
                // explicitly false.
                directWrite = (conf.getBoolean("fs.ks3.direct.enable", true));
            }
            if (directWrite) {
                // The inner committer receives the same path and context; for a task attempt
                // context it also works out its own work path.
                innerCommitter = new CommitInfoFileCommitter(outputPath, context);
            }
            LOG.info("FileSystem " + fs.getClass() + ", direct write = " + directWrite);
        }
    }

    @Override
    public void setupJob(JobContext context) throws IOException {
        if (directWrite) {
            innerCommitter.setupJob(context);
        } else {
            super.setupJob(context);
        }
    }

    @Override
    public void commitJob(JobContext context) throws IOException {
        if (directWrite) {
            innerCommitter.commitJob(context);
        } else {
            super.commitJob(context);
        }
    }

    @Override
    public void cleanupJob(JobContext context) throws IOException {
        if (directWrite) {
            innerCommitter.cleanupJob(context);
        } else {
            super.cleanupJob(context);
        }
    }

    @Override
    public void abortJob(JobContext context, JobStatus.State state) throws IOException {
        if (directWrite) {
            innerCommitter.abortJob(context, state);
        } else {
            super.abortJob(context, state);
        }
    }

    @Override
    public void setupTask(TaskAttemptContext context) throws IOException {
        if (directWrite) {
            innerCommitter.setupTask(context);
        } else {
            super.setupTask(context);
        }
    }

    /**
     * The one-argument overloads pass a null path; in direct mode the inner committer ignores it
     * and derives the path from the context.
     */
    public void commitTask(TaskAttemptContext context) throws IOException {
        commitTask(context, null);
    }

    @Override
    public void commitTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
        if (directWrite) {
            innerCommitter.commitTask(context, taskAttemptPath);
        } else {
            super.commitTask(context, taskAttemptPath);
        }
    }

    public void abortTask(TaskAttemptContext context) throws IOException {
        abortTask(context, null);
    }

    @Override
    public void abortTask(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
        if (directWrite) {
            innerCommitter.abortTask(context, taskAttemptPath);
        } else {
            super.abortTask(context, taskAttemptPath);
        }
    }

    @Override
    public void recoverTask(TaskAttemptContext context) throws IOException {
        if (directWrite) {
            innerCommitter.recoverTask(context);
        } else {
            super.recoverTask(context);
        }
    }

    public boolean needsTaskCommit(TaskAttemptContext context) throws IOException {
        // Routes through the two-argument form so the directWrite switch is applied in one place.
        return needsTaskCommit(context, null);
    }

    @Override
    public boolean needsTaskCommit(TaskAttemptContext context, Path taskAttemptPath) throws IOException {
        if (directWrite) {
            return innerCommitter.needsTaskCommit(context, taskAttemptPath);
        } else {
            return super.needsTaskCommit(context, taskAttemptPath);
        }
    }

    /**
     * In direct mode, tasks write into the inner committer's task attempt directory on Ks3 instead
     * of the parent's temporary directory.
     */
    @Override
    public Path getWorkPath() throws IOException {
        if (directWrite) {
            return innerCommitter.getWorkPath();
        } else {
            return super.getWorkPath();
        }
    }

    @Override
    public boolean isRecoverySupported() {
        // Direct mode always reports false here, because the inner committer does not support
        // recovery.
        if (directWrite) {
            return innerCommitter.isRecoverySupported();
        } else {
            return super.isRecoverySupported();
        }
    }

    @Override
    public boolean isCommitJobRepeatable(JobContext context) throws IOException {
        if (directWrite) {
            return innerCommitter.isCommitJobRepeatable(context);
        } else {
            return super.isCommitJobRepeatable(context);
        }
    }
}
