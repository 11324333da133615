/*
 * Destination for serialized metrics that writes raw bytes to a path and can be closed.
 */
package org.hw.qe.hcube.metrics.writers;

import java.io.IOException;

public interface Writer extends AutoCloseable {
    void write(String path, byte[] content) throws IOException;
}
