/*
 * Runs a query of type Q with benchmarking and returns its QueryStatus.
 */
package org.hw.qe.hcube.query;

public interface Benchmarkable<Q> {
    QueryStatus executeAndBenchmarkQuery(Q query);
}
