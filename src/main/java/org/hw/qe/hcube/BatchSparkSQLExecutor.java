/*
 * Drives repeated benchmark runs of a list of queries through one SparkSQLExecutor, which is
 * opened for the whole run and closed at its end. A fixed iteration count picks one of two orders,
 * sequential or interleaved; without one, queries repeat until a deadline. The deadline is
 * computed at construction from the duration option. Each timed run goes through
 * executeAndBenchmarkQuery, which flushes metrics. Warm-up runs use plain execute and are only
 * logged. A failed query either ends the process or is logged, depending on the fail-fast flag.
 */
package org.hw.qe.hcube;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.hw.qe.hcube.commands.BatchExecuteQueryCommand;
import org.hw.qe.hcube.commands.options.QueryOptions;
import org.hw.qe.hcube.metrics.CustomMetricsCollectorClient;
import org.hw.qe.hcube.query.QueryStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

public class BatchSparkSQLExecutor {
    private static final Logger log = LoggerFactory.getLogger(BatchSparkSQLExecutor.class);

    private final BatchExecuteQueryCommand batchExecuteQueryCommand;
    /**
     * Deadline in milliseconds from construction, not from the first query. For example, a
     * duration of 60000 ends the run one minute after the constructor ran, Spark session start-up
     * included. A duration of zero or less gives Instant.MAX, which is never exceeded.
     */
    private final Instant end;
    private final int warmupIterations;

    public BatchSparkSQLExecutor(BatchExecuteQueryCommand batchExecuteQueryCommand) {
        this.batchExecuteQueryCommand = batchExecuteQueryCommand;
        long duration = batchExecuteQueryCommand.getDuration();
        this.end = (duration > 0) ? Instant.now().plusMillis(duration) : Instant.MAX;
        this.warmupIterations = batchExecuteQueryCommand.getWarmupIterations();
    }

    public void run() throws RuntimeException {
        CustomMetricsCollectorClient customMetricsCollectorClient = CustomMetricsCollectorClient.getInstance();

        try (SparkSQLExecutor sparkExecutor = new SparkSQLExecutor(customMetricsCollectorClient,
                batchExecuteQueryCommand.getMetaOptions(),
                batchExecuteQueryCommand.getMetricOptions())
        ) {
            int iterations = batchExecuteQueryCommand.getIterations();
            log.info("No. of execution iterations: " + iterations);

            // With iterations 3 and queries A and B, the sequential branch runs A A A B B B, after
            // any warm-up per query. The other branch runs A B, A B, A B.
            if (iterations > 0) {
                log.info("Taking flow path - with iterations!");
                if (batchExecuteQueryCommand.isSequential()) {
                    // warmup only when the query is running in sequential mode
                    boolean isWarmupRequired = (warmupIterations > 0);
                    log.info("is warm up required? " + isWarmupRequired);
                    executeQueries(sparkExecutor, iterations, isWarmupRequired);
                } else {
                    for (int i = 0; i < iterations; i++) {
                        log.info("Running iteration: " + (i + 1));
                        executeQueries(sparkExecutor, 1, false);
                    }
                }
            } else {
                log.info("Taking flow path - without iterations!");
                while (!isDurationExceeded()) {
                    executeQueries(sparkExecutor, 1, false);
                }
            }
        } catch (Exception e) {
            log.error("Unhandled exception happened while closing the Spark session: ", e);
            throw new RuntimeException(e);
        }
        log.info("Query execution completed!");
    }


    /**
     * Runs every query in turn: warm-up runs first, if asked, then the given number of benchmarked
     * runs. With randomization on, the list is shuffled on each call, so each pass can take a new
     * order.
     */
    private void executeQueries(SparkSQLExecutor executor, int iterations, boolean isWarmupRequired) {
        List<QueryOptions> queryOptions = batchExecuteQueryCommand.getQueryOptions();
        if (batchExecuteQueryCommand.isRandomized()) {
            Collections.shuffle(queryOptions);
        }
        queryOptions.forEach(query -> {
            // The deadline is checked only before each query. A query that has started finishes
            // all its warm-up and benchmark runs even past the deadline. Returning from the lambda
            // skips just this query, but later ones are skipped too, since time only moves
            // forward.
            if (isDurationExceeded()) {
                return;
            }
            String queryName = query.getQueryName();
            if (isWarmupRequired) {
                log.info("Warming up cluster for query -" + queryName);
                for (int i = 0; i < warmupIterations; i++) {
                    log.info("Running warm up iteration '" + (i + 1) + "' for query -" + queryName);
                    // just execute, but do not benchmark, in warm up phase
                    QueryStatus queryStatus = executor.execute(query);
                    if (queryStatus.hasFailed()) {
                        log.error("Query execution (warm up) failed -" + queryStatus.getMessage());
                        // With fail fast, the first failed run exits the JVM with status -1.
                        // Otherwise the failure is logged and the loop goes on.
                        if (batchExecuteQueryCommand.isFailFast()) {
                            System.exit(-1);
                        }
                    }
                }
                log.info("Warm up done for query -" + queryName);
            }
            for (int i = 0; i < iterations; i++) {
                log.info("Running iteration '" + (i + 1) + "' for query -" + queryName);
                QueryStatus queryStatus = executor.executeAndBenchmarkQuery(query);
                if (queryStatus.hasFailed()) {
                    log.error("Query execution failed -" + queryStatus.getMessage());
                    if (batchExecuteQueryCommand.isFailFast()) {
                        System.exit(-1);
                    }
                }
            }
        });
    }

    private boolean isDurationExceeded() {
        // Strictly after the deadline, so a check at exactly the end instant still counts as
        // within time.
        return (Instant.now().isAfter(end));
    }

    /**
     * parseArgs fills the command object's option fields, which the constructor then reads.
     */
    public static void main(String[] args) {
        BatchExecuteQueryCommand batchExecuteQueryCommand = new BatchExecuteQueryCommand();
        new CommandLine(batchExecuteQueryCommand).parseArgs(args);
        BatchSparkSQLExecutor batchSparkSQLExecutor = new BatchSparkSQLExecutor(batchExecuteQueryCommand);
        batchSparkSQLExecutor.run();
    }
}
