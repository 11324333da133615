/*
 * Holds one query's script location and name, reports the name as its only metric, and builds
 * timestamped result file names.
 */
package org.hw.qe.hcube.commands.options;

import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.Map;

import lombok.Data;

import picocli.CommandLine;

@Data
public class QueryOptions implements HasMetrics {
    @CommandLine.Option(names = "--input", description = "hdfs location of the sql script", required = true)
    String queryFile;

    @CommandLine.Option(names = "--queryName", description = "Name of the query", required = true)
    String queryName;

    @Override
    public Map<String, String> getMetricsData() {
        return ImmutableMap.of(
                "query_name", queryName
        );
    }

    /**
     * For example, query `q1` at epoch second 1000 gives `q1-1000.json`. Two calls within the same
     * second return the same name.
     */
    public String generateUniqueFilename() {
        return queryName + "-" + Instant.now().getEpochSecond() + ".json";
    }
}
