/*
 * Runs a query of type Q and returns its resulting QueryStatus.
 */
package org.hw.qe.hcube.query;

public interface Executable<Q> {
    QueryStatus execute(Q query);
}
