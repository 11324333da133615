/*
 * Checked exception that carries only a message, with no cause attached.
 */
package org.hw.qe.hcube.exception;

public class SparkSQLExecutorException extends Exception {

    public SparkSQLExecutorException(String message) {
        super(message);
    }
}
