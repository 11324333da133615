/*
 * Describes a single query run: the shared base options plus one query's file and name. The
 * command is itself a metrics source, and it merges the meta and query option maps into one in
 * list order.
 */
package org.hw.qe.hcube.commands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hw.qe.hcube.commands.options.HasMetrics;
import org.hw.qe.hcube.commands.options.QueryOptions;

import picocli.CommandLine;

@EqualsAndHashCode(callSuper = true)
@Data
public class ExecuteQueryCommand extends BaseExecuteQueryCommand implements HasMetrics {
    @CommandLine.Mixin
    QueryOptions queryOptions;

    @Override
    public List<HasMetrics> getOptionMetrics() {
        return ImmutableList.<HasMetrics>builder()
                .addAll(super.getOptionMetrics())
                .add(queryOptions)
                .build();
    }

    @Override
    public Map<String, String> getMetricsData() {
        return collectMetrics(getOptionMetrics().toArray(new HasMetrics[0]));
    }

    /**
     * Guava's builder throws when `build` meets the same key from two sources, so every source
     * must use distinct keys. The meta keys and the query key do not overlap.
     */
    static public Map<String, String> collectMetrics(HasMetrics... metricOptions) {
        final ImmutableMap.Builder<String, String> metrics = ImmutableMap.builder();
        Arrays.stream(metricOptions).forEach(optionMetrics -> metrics.putAll(optionMetrics.getMetricsData()));
        return metrics.build();
    }
}
