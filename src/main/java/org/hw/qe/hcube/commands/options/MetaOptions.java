/*
 * Holds picocli options for a run's default filesystem, output location, workflow labels and
 * database. It reports the workflow and database labels as metrics and tells callers whether an
 * output location was given.
 */
package org.hw.qe.hcube.commands.options;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

@Data
public class MetaOptions implements HasMetrics {
    @CommandLine.Option(names = "--output", description = "hdfs location to save the result")
    String output;

    @CommandLine.Option(names = "--hdfs", description = "fs.defaultFS value", required = true)
    String hdfsDefaultFS;

    @CommandLine.Option(names = "--workflowName", description = "Name of the workflow for e.x hcube-spark-tpch", defaultValue = "workflowName")
    String workflowName;

    @CommandLine.Option(names = "--workflowId", description = "Name of the workflowId .. unique for every run", defaultValue = "workflowId")
    String workflowId;

    @CommandLine.Option(names = "--database", description = "Name of the database", required = true)
    String database;

    /**
     * `ImmutableMap.of` rejects null values, so all three fields must be set. Picocli supplies
     * defaults for both workflow fields, and it requires `--database`.
     */
    @Override
    public Map<String, String> getMetricsData() {
        return ImmutableMap.of(
                "workflow_id", workflowId,
                "workflow_name", workflowName,
                "database", database
        );
    }


    /**
     * A null output and an empty output both count as no output.
     */
    public boolean hasOutput() {
        return StringUtils.isNotEmpty(output);
    }
}
