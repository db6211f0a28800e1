/*
 * Builds committers for Hadoop's PathOutputCommitterFactory mechanism. It returns a
 * CommitInfoFileCommitter when the destination is a Ks3FileSystem and refuses any other file
 * system.
 */
package com.ksyun.kmr.hadoop.fs.ks3.committer;

import com.ksyun.kmr.hadoop.fs.ks3.Ks3FileSystem;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.PathOutputCommitterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ks3CommitterFactory extends PathOutputCommitterFactory {
    public static final Logger LOG = LoggerFactory.getLogger(Ks3CommitterFactory.class);

    public Ks3CommitterFactory() {
    }


    @Override
    public PathOutputCommitter createOutputCommitter(Path outputPath, TaskAttemptContext context) throws IOException {
        FileSystem fs = getDestinationFileSystem(outputPath, context);
        // Unlike DirectFileOutputCommitter, this check uses instanceof, so subclasses of
        // Ks3FileSystem also pass.
        if (fs instanceof Ks3FileSystem) {
            CommitInfoFileCommitter committer = new CommitInfoFileCommitter(outputPath, context);
            LOG.info("Using Commmitter {} for {}",
                    committer,
                    outputPath);
            return committer;
        } else {
            // There is no fallback committer: any other file system, or a null output path, ends
            // in this RuntimeException.
            throw new RuntimeException("Ks3Filesystem not supported by this committer");
        }
    }

    protected FileSystem getDestinationFileSystem(Path outputPath, JobContext context)
            throws IOException {
        // A null output path yields a null file system, which fails the instanceof check above.
        return outputPath != null
                ? FileSystem.get(outputPath.toUri(), context.getConfiguration())
                : null;
    }
}
