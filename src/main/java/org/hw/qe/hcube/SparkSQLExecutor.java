/*
 * Runs SQL query files on a Hive-enabled Spark session and records the plans and phase timings of
 * the last statement that ran. Construction creates the session, registers a metrics listener if
 * metrics are on, flushes the session's configuration as metrics and switches to the configured
 * database. All of this finishes before any query runs. execute runs every statement of a file and
 * returns a QueryStatus. executeAndBenchmarkQuery merges that status with command metrics into one
 * map, which is flushed through the writer the metrics options choose, or only logged. close ends
 * the session, so callers open the executor in try-with-resources.
 */
package org.hw.qe.hcube;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.QueryPlanningTracker;
import org.hw.qe.hcube.commands.ExecuteQueryCommand;
import org.hw.qe.hcube.commands.options.MetaOptions;
import org.hw.qe.hcube.commands.options.MetricsOptions;
import org.hw.qe.hcube.commands.options.QueryOptions;
import org.hw.qe.hcube.exception.SparkSQLExecutorException;
import org.hw.qe.hcube.metrics.CustomMetricsCollectorClient;
import org.hw.qe.hcube.metrics.MetricsListener;
import org.hw.qe.hcube.metrics.writers.Writer;
import org.hw.qe.hcube.query.Benchmarkable;
import org.hw.qe.hcube.query.Executable;
import org.hw.qe.hcube.query.QueryStatus;
import org.hw.qe.hcube.util.DBUtil;
import org.hw.qe.hcube.wfstatus.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

import scala.Option;
import scala.Tuple2;
import scala.Tuple4;
import scala.collection.JavaConversions;

public class SparkSQLExecutor extends BaseSparkSQLExecutor implements Executable<QueryOptions>, Benchmarkable<QueryOptions>, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(SparkSQLExecutor.class);

    private final CustomMetricsCollectorClient metricsCollectorClient;
    private final MetaOptions metaOptions;
    private final MetricsOptions metricsOptions;

    /**
     * Both are set in init. metricsListener stays null when metrics are off, which is why each use
     * of it first checks hasMetrics.
     */
    private SparkSession sparkSession;
    private MetricsListener metricsListener;

    /**
     * Stage keys for getRuntime, compared ignoring case.
     */
    private static final String PARSING_STAGE = "parsingStage";
    private static final String ANALYSIS_STAGE = "analysisStage";
    private static final String OPTIMIZATION_STAGE = "optimizationStage";
    private static final String PLANNING_STAGE = "planningStage";


    /**
     * super runs first so the Hadoop configuration exists before init flushes config metrics,
     * which may need an HDFS writer.
     */
    SparkSQLExecutor(CustomMetricsCollectorClient metricsCollectorClient, MetaOptions metaOptions, MetricsOptions metricsOptions) throws SparkSQLExecutorException {
        super(metaOptions.getHdfsDefaultFS());
        this.metaOptions = metaOptions;
        this.metricsOptions = metricsOptions;
        this.metricsCollectorClient = metricsCollectorClient;
        init();
    }

    @Override
    public QueryStatus execute(QueryOptions queryOptions) {
        // Hands the listener the current query options before any statement of this file runs.
        if (metricsOptions.hasMetrics()) {
            metricsListener.setQueryOptions(queryOptions);
        }

        Map<String, String> logicalPlans = null;
        Map<String, String> executedPlan = null;
        // Empty until a statement has been planned, so a status without plans still flushes.
        Map<String, Map<String, String>> executionPlans = ImmutableMap.of();
        Map<String, Map<String, Object>> stageTimer = ImmutableMap.of();
        Dataset df = null;

        StopWatch executionTime = new StopWatch();
        // Starts at code 0 with message OK. The catch raises the code to 1 and replaces the
        // message.
        QueryStatus queryStatus = new QueryStatus(0, "OK", executionPlans, stageTimer);

        try {
            log.info("Query options: " + queryOptions.toString());
            executionTime.start();

            // df is reassigned for each statement. After the loop it holds the last statement's
            // dataset, so the plans and phase times gathered in finally describe only that
            // statement, while the execution time spans them all. For a file "CREATE ...; SELECT
            // ...", the plans are those of the SELECT.
            for (String query : getQuery(queryOptions.getQueryFile())) {
                log.info("Running query file path:" + queryOptions.getQueryFile());
                log.info("Running query statement: " + query);
                // sql parses and analyses eagerly, so a syntax or analysis error throws here. df
                // then still holds the previous statement's dataset.
                df = sparkSession.sqlContext().sql(query);

                // Select results go to the output path as CSV, replacing what an earlier write left
                // there; otherwise foreach forces execution, since Spark evaluates lazily, and its
                // log lines are written where each partition runs.
                if (DBUtil.isSelectQuery(query) && metaOptions.hasOutput()) {
                    log.info("Write query results to HDFS path: " + metaOptions.getOutput());
                    df.write().mode("overwrite").format("com.databricks.spark.csv").option("delimiter", "\001").option("nullValue", "\\N").option("emptyValue", "\000").save(metaOptions.getOutput());
                } else {
                    log.info("Started displaying(calling action) query results using df.foreach(x) for " + queryOptions.getQueryName());
                    df.foreach((ForeachFunction) x -> log.info(x.toString()));
                    log.info("Finished displaying query results using df.foreach(x) for " + queryOptions.getQueryName());
                }
            }
            // Reached only when every statement succeeded.
            executionTime.stop();
        } catch (Exception e) {
            log.error("Query execution failed with Exception: " + e.getMessage());
            queryStatus.setStatusCode(queryStatus.getStatusCode() + 1);
            queryStatus.setMessage(e.getMessage());
            // finally still runs after this return and sets plans and timings on the same object,
            // so the returned status carries them; a first statement that failed to parse or
            // analyse leaves df null, and the status keeps its empty plans and timings.
            return queryStatus;
        } finally {
            log.info("Collecting execution plans and stage timings!");
            if (df != null) {
                // Each stage entry is the time Spark recorded for one plan phase of df; on failure
                // the execution stopwatch is still running, so its times cover up to that point.
                Map<String, Object> stageTimeMap = ImmutableMap.<String, Object>builder()
                        .put("parsing_time", getRuntime(df, PARSING_STAGE))
                        .put("analysis_time", getRuntime(df, ANALYSIS_STAGE))
                        .put("optimization_time", getRuntime(df, OPTIMIZATION_STAGE))
                        .put("planning_time", getRuntime(df, PLANNING_STAGE))
                        .put("execution_time_in_ns", executionTime.getNanoTime())
                        .put("execution_time_in_ms", executionTime.getTime(TimeUnit.MILLISECONDS))
                        .put("execution_time_in_mins", executionTime.getTime(TimeUnit.MINUTES))
                        .put("query_name", queryOptions.getQueryName())
                        .build();

                stageTimer = ImmutableMap.<String, Map<String, Object>>builder()
                        .put("execution_timer", stageTimeMap).build();

                logicalPlans = ImmutableMap.<String, String>builder()
                        .put("parsed_logical_plan", df.queryExecution().logical().toString())
                        .put("analyzed_logical_plan", df.queryExecution().analyzed().toString())
                        .put("optimized_logical_plan", df.queryExecution().optimizedPlan().toString())
                        .put("query_name", queryOptions.getQueryName())
                        .build();

                executedPlan = ImmutableMap.<String, String>builder()
                        .put("execution_plan", df.queryExecution().executedPlan().toString())
                        .put("query_name", queryOptions.getQueryName())
                        .build();

                executionPlans = ImmutableMap.<String, Map<String, String>>builder()
                        .put("logical_plans", logicalPlans)
                        .put("executed_plan", executedPlan).build();

                // These setters act on the same object the catch already returned, so a failed run
                // still carries the last dataset's plans.
                queryStatus.setExecutionPlans(executionPlans);
                queryStatus.setExecutionTime(stageTimer);
            }
        }
        return queryStatus;
    }

    @Override
    public QueryStatus executeAndBenchmarkQuery(QueryOptions queryOptions) {
        QueryStatus queryStatus = this.execute(queryOptions);
        // Only code 0 counts as a pass; any other code is a FAIL.
        Status resultStatus = queryStatus.getStatusCode() == 0 ? Status.PASS : Status.FAIL;

        // ImmutableMap.Builder rejects null values, so a null message is put as "null", and it
        // throws on build if keys repeat, so these groups must not share a key.
        Map<String, Object> result = ImmutableMap.<String, Object>builder()
                .putAll(ExecuteQueryCommand.collectMetrics(metaOptions, queryOptions))
                .putAll(queryStatus.getExecutionTime())
                .put("result", resultStatus.toString())
                .put("message", String.valueOf(queryStatus.getMessage()))
                .putAll(queryStatus.getExecutionPlans())
                .build();

        flushMetricsIfEnabled(queryOptions, result);

        return queryStatus;
    }

    private long getRuntime(Dataset df, String stage) {
        String phase;

        // Stage names match case-insensitively; any other name times the executed plan. Forcing
        // a phase that already ran returns its cached plan, so the time in milliseconds is the one
        // Spark's planning tracker recorded while the phase ran.
        if (stage.equalsIgnoreCase(PARSING_STAGE)) {
            df.queryExecution().logical();
            phase = QueryPlanningTracker.PARSING();
        } else if (stage.equalsIgnoreCase(ANALYSIS_STAGE)) {
            df.queryExecution().analyzed();
            phase = QueryPlanningTracker.ANALYSIS();
        } else if (stage.equalsIgnoreCase(OPTIMIZATION_STAGE)) {
            df.queryExecution().optimizedPlan();
            phase = QueryPlanningTracker.OPTIMIZATION();
        } else {
            df.queryExecution().executedPlan();
            phase = QueryPlanningTracker.PLANNING();
        }

        // The tracker's phases are a Scala map keyed by phase name. A phase with no record yields
        // 0 rather than an error.
        Option<QueryPlanningTracker.PhaseSummary> summary = df.queryExecution().tracker().phases().get(phase);
        return summary.isDefined() ? summary.get().durationMs() : 0;
    }

    private void flushMetricsIfEnabled(QueryOptions queryOptions, Map<String, Object> result) {
        if (metricsOptions.hasMetrics()) {
            log.info("Flush metrics collected!");
            // Query results use the unique name from their options. The config flush passes null
            // options and gets configMetrics- plus the current epoch second.
            String fileName = "configMetrics-" + Instant.now().getEpochSecond() + ".json";
            if (queryOptions != null) {
                fileName = queryOptions.generateUniqueFilename();
            }
            // The writer is closed by try-with-resources after the flush. IO and other errors are
            // only logged, so a failed flush never changes the returned query status.
            try (Writer metricsWriter = getMetricsWriterStrategy(metricsOptions.getMetricsFilesystem())) {
                log.info("MetricsWriter type: " + metricsWriter.toString());
                metricsCollectorClient
                        .add(result) // add executor specific custom metrics for flushing
                        .flush(metricsWriter, metricsOptions.getMetricsPath(), fileName);
            } catch (IOException e) {
                log.error("Cannot flush metrics due to IO error: ", e);
            } catch (Exception e) {
                log.error("Unknown error happened while flushing metrics: ", e);
            }
        } else {
            // With metrics off nothing is written; the map only reaches the log.
            log.info("Print Metrics collected: " + result.toString());
        }
    }

    @Override
    public void close() throws Exception {
        log.info("Closing Spark session");
        // SparkSession.close stops the underlying Spark context. No query can run on this executor
        // afterwards.
        sparkSession.close();
    }

    private void init() {
        final SparkConf sparkConf = new SparkConf();
        // Lets queries with cartesian joins run instead of being refused by Spark.
        sparkConf.set("spark.sql.crossJoin.enabled", "true");

        // getOrCreate may return a session that already exists in this JVM instead of building a
        // new one.
        sparkSession = SparkSession.builder()
                .appName("BaseSparkSQLExecutor")
                .enableHiveSupport()
                .config(sparkConf)
                .getOrCreate();

        if (metricsOptions.hasMetrics()) {
            log.info("init: Adding metrics listener");
            metricsListener = new MetricsListener(metaOptions, metricsCollectorClient);
            // Registered before the config flush and the database switch, so the listener is in
            // place before any query of this executor starts.
            sparkSession.sparkContext().addSparkListener(metricsListener);
        }

        flushConfigMetrics(sparkSession);

        // Sets the current database, so unqualified table names in later query files resolve
        // there.
        sparkSession.sqlContext().sql("use " + metaOptions.getDatabase());
    }

    private void flushConfigMetrics(SparkSession sparkSession) {
        log.info("Flush config metrics collected!");
        ImmutableMap.Builder<String, Object> configMap = ImmutableMap.builder();
        ImmutableMap.Builder<String, Object> configMetrics = ImmutableMap.builder();
        ImmutableMap.Builder<String, Object> definedConfigMetrics = ImmutableMap.builder();

        // Each SparkConf entry becomes a metric with dots turned to underscores, for example
        // spark.app.name becomes spark_app_name. ImmutableMap's build throws if two keys end up
        // equal after the swap.
        for (Tuple2<String, String> config : sparkSession.sparkContext().getConf().getAll()) {
            // replace "." with "_" in config keys
            configMetrics.put(config._1.replace(".", "_"), config._2);
        }

        // Converts the Scala sequence of defined SQL configs to a Java list. Each tuple adds its
        // first element, with dots replaced, as the key and its second as the value.
        List<Tuple4<String, String, String, String>> configs = JavaConversions.seqAsJavaList(sparkSession.sessionState().conf().getAllDefinedConfs().seq());
        configs.forEach((item) -> {
            definedConfigMetrics.put(item._1().replace(".", "_"), item._2());
        });

        configMap.put("session_conf", configMetrics.build())
                .put("defined_conf", definedConfigMetrics.build());

        // Goes through the same metrics check as query results, so with metrics off the config is
        // only logged.
        flushMetricsIfEnabled(null, configMap.build());
    }

    /**
     * Runs one query file once with benchmarking, under the same executor life cycle as the batch
     * runner.
     */
    public static void main(String[] args) throws SparkSQLExecutorException {
        CustomMetricsCollectorClient customMetricsCollectorClient = CustomMetricsCollectorClient.getInstance();

        ExecuteQueryCommand executeQueryCommand = new ExecuteQueryCommand();
        new CommandLine(executeQueryCommand).parseArgs(args);

        try (SparkSQLExecutor sparkExecutor = new SparkSQLExecutor(customMetricsCollectorClient, executeQueryCommand.getMetaOptions(), executeQueryCommand.getMetricOptions())
        ) { 
         QueryStatus queryStatus = sparkExecutor.executeAndBenchmarkQuery(executeQueryCommand.getQueryOptions());
            // execute's catch raises the code from 0 to 1, so this test matches any failed query
            // and exits with status -1.
            if (queryStatus.getStatusCode() == 1) {
                log.error("Query status final - " + queryStatus.getMessage());
                System.exit(-1);
            }
	} catch (Exception e) {
            // Failures from construction, the query or close end the run with a RuntimeException.
            log.error("Unhandled exception happened while closing the Spark session: ", e);
            throw new RuntimeException(e);
        }
    }

}
