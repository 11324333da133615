/*
 * Turns Spark stage-completion and task-end events into flat maps and records each through the
 * collector client under the "spark" component. Each entry starts with the map that
 * ExecuteQueryCommand.collectMetrics builds from the fixed meta options and the current query
 * options, followed by the event's own data. Query options can be swapped between queries with
 * setQueryOptions; events before the first call pass null query options to collectMetrics.
 */
package org.hw.qe.hcube.metrics;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.StageInfo;
import org.apache.spark.scheduler.TaskInfo;
import org.hw.qe.hcube.commands.ExecuteQueryCommand;
import org.hw.qe.hcube.commands.options.MetaOptions;
import org.hw.qe.hcube.commands.options.QueryOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsListener extends SparkListener {
    private static final Logger log = LoggerFactory.getLogger(MetricsListener.class);
    private static final String METRICS_COMPONENT = "spark";
    private final MetaOptions metaOptions;
    /**
     * Mutable so that a single registered listener can tag events for successive queries.
     */
    private QueryOptions queryOptions;
    private final CustomMetricsCollectorClient metricsCollectorClient;

    public MetricsListener(MetaOptions metaOptions, CustomMetricsCollectorClient metricsCollectorClient) {
        this.metaOptions = metaOptions;
        this.metricsCollectorClient = metricsCollectorClient;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    @Override
    public void onStageCompleted(SparkListenerStageCompleted stageCompleted) {
        super.onStageCompleted(stageCompleted);
        StageInfo stageInfo = stageCompleted.stageInfo();
        // ImmutableMap.builder throws on duplicate keys, so collectMetrics must never return
        // "stage" or "task" keys, or this event fails to build.
        addMetrics(ImmutableMap.<String, Object>builder()
                .putAll(getMetricsData())
                .put("stage", convertToMap(stageInfo))
                .put("task", convertToMap(stageInfo.taskMetrics()))
                .build());
    }

    @Override
    public void onTaskEnd(SparkListenerTaskEnd taskEnd) {
        super.onTaskEnd(taskEnd);
        ImmutableMap.Builder<String, Object> metricEntry = ImmutableMap.<String, Object>builder()
                .putAll(getMetricsData())
                .put("stage_id", taskEnd.stageId());
        // A task end can carry no metrics; the entry then holds only the shared data and
        // "stage_id", with no "task_details" or "task". As in onStageCompleted, collectMetrics
        // must not return any of these keys.
        if (taskEnd.taskMetrics() != null) {
            metricEntry.put("task_details", convertToMap(taskEnd.taskInfo(), taskEnd.taskMetrics()))
                    .put("task", convertToMap(taskEnd.taskMetrics()));
        }
        addMetrics(metricEntry.build());
    }

    private void addMetrics(Map<String, Object> metricEntry) {
        metricsCollectorClient.addComponent(METRICS_COMPONENT, metricEntry);
    }

    /**
     * Calls get() on both time Options, so both must be defined; an undefined one throws
     * NoSuchElementException. Numeric values become decimal strings, and a missing failure reason
     * becomes "".
     */
    private ImmutableMap<String, String> convertToMap(StageInfo stageInfo) {
        return ImmutableMap.<String, String>builder()
                .put("name", stageInfo.name())
                .put("id", String.valueOf(stageInfo.stageId()))
                .put("submission_time", stageInfo.submissionTime().get().toString())
                .put("completion_time", stageInfo.completionTime().get().toString())
                .put("status", stageInfo.getStatusString())
                .put("failure_reason", stageInfo.failureReason().isDefined() ? stageInfo.failureReason().get() : "")
                .build();
    }

    /**
     * Copies the executor, spill, memory, input, output, shuffle-read and shuffle-write counters
     * from Spark's TaskMetrics under snake_case keys. Values are copied as Spark reports them,
     * with no unit conversion.
     */
    private ImmutableMap<String, Long> convertToMap(TaskMetrics taskMetrics) {
        return ImmutableMap.<String, Long>builder()
                .put("executor_cpu_time", taskMetrics.executorCpuTime())
                .put("executor_deserialize_cpu_time", taskMetrics.executorDeserializeCpuTime())
                .put("executor_deserialize_time", taskMetrics.executorDeserializeTime())
                .put("executor_runtime", taskMetrics.executorRunTime())
                .put("jvm_gc_time", taskMetrics.jvmGCTime())
                .put("result_size", taskMetrics.resultSize())
                .put("memory_bytes_spilled", taskMetrics.memoryBytesSpilled())
                .put("disk_bytes_spilled", taskMetrics.diskBytesSpilled())
                .put("peak_execution_memory", taskMetrics.peakExecutionMemory())
                .put("result_serialization_time", taskMetrics.resultSerializationTime())
                .put("output_bytes_written", taskMetrics.outputMetrics().bytesWritten())
                .put("output_records_written", taskMetrics.outputMetrics().recordsWritten())
                .put("input_bytes_read", taskMetrics.inputMetrics().bytesRead())
                .put("input_records_read", taskMetrics.inputMetrics().recordsRead())
                .put("shuffle_read_fetch_wait_time", taskMetrics.shuffleReadMetrics().fetchWaitTime())
                .put("shuffle_read_records_read", taskMetrics.shuffleReadMetrics().recordsRead())
                .put("shuffle_read_local_blocks_fetched", taskMetrics.shuffleReadMetrics().localBlocksFetched())
                .put("shuffle_read_local_bytes_read", taskMetrics.shuffleReadMetrics().localBytesRead())
                .put("shuffle_read_remote_blocks_fetched", taskMetrics.shuffleReadMetrics().remoteBlocksFetched())
                .put("shuffle_read_remote_bytes_read", taskMetrics.shuffleReadMetrics().remoteBytesRead())
                .put("shuffle_read_remote_bytes_read_to_disk", taskMetrics.shuffleReadMetrics().remoteBytesReadToDisk())
                .put("shuffle_read_total_blocks_fetched", taskMetrics.shuffleReadMetrics().totalBlocksFetched())
                .put("shuffle_read_total_bytes_read", taskMetrics.shuffleReadMetrics().totalBytesRead())
                .put("shuffle_write_bytes_written", taskMetrics.shuffleWriteMetrics().bytesWritten())
                .put("shuffle_write_records_written", taskMetrics.shuffleWriteMetrics().recordsWritten())
                .put("shuffle_write_write_time", taskMetrics.shuffleWriteMetrics().writeTime())
                .build();
    }

    private ImmutableMap<String, Object> convertToMap(TaskInfo taskInfo, TaskMetrics taskMetrics) {
        // A gettingResultTime of zero means no result-fetch phase; otherwise it is finishTime
        // minus that start, e.g. start 1000 and finish 1250 give 250.
        long gettingResultTime = (taskInfo.gettingResultTime() == 0) ? 0 : (taskInfo.finishTime() - taskInfo.gettingResultTime());
        // Scheduler delay is the task duration left after run, deserialize, result serialization
        // and result fetch, clamped at zero. For example, duration 500, run 300, deserialize 50
        // and serialization 10 with no fetch give 140.
        long schedulerDelay = Math.max(0, taskInfo.duration() - taskMetrics.executorRunTime() -
                taskMetrics.executorDeserializeTime() - taskMetrics.resultSerializationTime() - gettingResultTime);
        return ImmutableMap.<String, Object>builder()
                .put("id", taskInfo.taskId())
                .put("result_time", gettingResultTime)
                .put("scheduler_delay", schedulerDelay)
                .put("successful", taskInfo.successful())
                .build();
    }

    /**
     * Evaluated on each event, so every entry reflects the query options in effect when that event
     * arrives.
     */
    private Map<String, String> getMetricsData() {
        return ExecuteQueryCommand.collectMetrics(metaOptions, queryOptions);
    }
}
