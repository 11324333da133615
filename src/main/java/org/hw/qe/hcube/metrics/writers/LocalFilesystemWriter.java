/*
 * Writes metric bytes to a local path; Files.write with default options creates the file or
 * truncates an existing one.
 */
package org.hw.qe.hcube.metrics.writers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LocalFilesystemWriter implements Writer {
    @Override
    public void write(String path, byte[] content) throws IOException {
        Files.write(Paths.get(path), content);
    }

    /**
     * No resources are held, so nothing needs releasing.
     */
    @Override
    public void close() throws Exception {

    }
}
