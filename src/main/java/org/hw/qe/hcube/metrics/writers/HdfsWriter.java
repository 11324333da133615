/*
 * Writes metric bytes to a Hadoop FileSystem resolved from the given configuration.
 * FileSystem.newInstance returns an instance that is not shared through Hadoop's cache, so close
 * shuts only this writer's filesystem.
 */
package org.hw.qe.hcube.metrics.writers;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsWriter implements Writer {

    private final FileSystem fileSystem;

    public HdfsWriter(Configuration config) throws IOException {
        fileSystem = FileSystem.newInstance(config);
    }

    @Override
    public void write(String path, byte[] content) throws IOException {
        // Overwrite is true, so an existing file at the path is replaced; each write opens and
        // closes its own stream.
        try (FSDataOutputStream fsDataOutputStream = fileSystem.create(new Path(path), true)) {
            fsDataOutputStream.write(content);
        }
    }

    @Override
    public void close() throws Exception {
        fileSystem.close();
    }
}
