/*
 * Holds the optional path and target filesystem for persisted metrics. Metrics count as enabled
 * only when a path is given.
 */
package org.hw.qe.hcube.commands.options;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

@Data
public class MetricsOptions {
    @CommandLine.Option(names = "--metricsPath", description = "Path for metrics genereated for query performance")
    String metricsPath;

    @CommandLine.Option(names = "--metricsFs", description = "Target filesystem for persisting metrics")
    MetricsFilesystem metricsFilesystem;

    public enum MetricsFilesystem {
        LOCAL,
        HDFS
    }

    /**
     * The filesystem choice is not checked here, so it may still be null when a path is set.
     */
    public boolean hasMetrics() {
        return StringUtils.isNotEmpty(metricsPath);
    }
}
